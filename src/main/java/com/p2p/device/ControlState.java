package com.p2p.device;

import java.util.Arrays;

public class ControlState {
    private boolean enabled;
    private int sirenVolume;
    private int sirenDuring;
    private boolean recording;
    private byte presetA;
    private byte presetB;
    private byte presetC;
    private boolean motion;
    private byte zoneA;
    private byte zoneB;
    private byte zoneC;
    private boolean accepted;

    private byte[] mask = new byte[32];


    public ControlState() {
        this.reset();
    }

    private void reset() {
        this.enabled = false;
        this.sirenVolume = 0;
        // The sirenDuring default is 60 until parse overwrites it.
        this.sirenDuring = 60;
        this.recording = false;
        this.presetA = 0;
        this.presetB = 0;
        this.presetC = 0;
        this.motion = false;
        this.zoneA = 0;
        this.zoneB = 0;
        this.zoneC = 0;
        this.accepted = false;
        Arrays.fill(this.mask, (byte)1);
    }


    /**
     * Needs at least 13 bytes; byte 3 is skipped. sirenVolume and sirenDuring are read
     * signed, so bytes above 127 come out negative.
     */
    public void parse(byte[] data) {
        this.enabled = (data[0] & 255) == 1;
        this.sirenVolume = data[1];
        this.sirenDuring = data[2];
        this.recording = (data[4] & 255) == 1;
        this.presetA = data[5];
        this.presetB = data[6];
        this.presetC = data[7];
        this.motion = (data[8] & 255) == 1;
        this.zoneA = data[9];
        this.zoneB = data[10];
        this.zoneC = data[11];
        // A zero byte 12 means accepted; any nonzero value means not accepted.
        this.accepted = data[12] == 0;
    }

    /**
     * 44-byte packet: enabled flag at byte 0 and the admin password's bytes from byte 12. A password
     * over 32 bytes throws.
     */
    public byte[] buildWithText(boolean enabled, String adminPassword) {
        byte[] packet = new byte[44];
        Arrays.fill(packet, (byte) 0);
        packet[0] = enabled ? (byte) 1 : (byte) 0;
        System.arraycopy(adminPassword.getBytes(), 0, packet, 12, adminPassword.getBytes().length);
        return packet;
    }

    /**
     * Same 44-byte layout, but with sirenVolume at byte 1 and sirenDuring at byte 2 instead of the
     * password. Values above 255 wrap.
     */
    public byte[] buildWithValues(boolean enabled, int sirenVolume, int sirenDuring) {
        byte[] packet = new byte[44];
        Arrays.fill(packet, (byte) 0);
        packet[0] = enabled ? (byte) 1 : (byte) 0;
        packet[1] = (byte) sirenVolume;
        packet[2] = (byte) sirenDuring;
        return packet;
    }


    //region [Getters]
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public int getSirenVolume() {
        return sirenVolume;
    }
    public int getSirenDuring() {
        return sirenDuring;
    }
    //endregion
}
