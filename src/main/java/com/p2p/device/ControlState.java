package com.p2p.device;

import java.util.Arrays;

public class ControlState {
    private boolean enabled;
    private int level;
    private int timeout;
    private boolean recording;
    private byte presetA;
    private byte presetB;
    private byte presetC;
    private boolean motion;
    private byte zoneA;
    private byte zoneB;
    private byte zoneC;
    private boolean inverted;

    private byte[] mask = new byte[32];


    public ControlState() {
        this.reset();
    }

    private void reset() {
        this.enabled = false;
        this.level = 0;
        // The timeout default is 60 until parse overwrites it.
        this.timeout = 60;
        this.recording = false;
        this.presetA = 0;
        this.presetB = 0;
        this.presetC = 0;
        this.motion = false;
        this.zoneA = 0;
        this.zoneB = 0;
        this.zoneC = 0;
        this.inverted = false;
        Arrays.fill(this.mask, (byte)1);
    }


    /**
     * Needs at least 13 bytes; byte 3 is skipped. Level and timeout are read signed, so bytes
     * above 127 come out negative.
     */
    public void parse(byte[] data) {
        this.enabled = (data[0] & 255) == 1;
        this.level = data[1];
        this.timeout = data[2];
        this.recording = (data[4] & 255) == 1;
        this.presetA = data[5];
        this.presetB = data[6];
        this.presetC = data[7];
        this.motion = (data[8] & 255) == 1;
        this.zoneA = data[9];
        this.zoneB = data[10];
        this.zoneC = data[11];
        // A zero byte 12 means inverted; any nonzero value means not inverted.
        this.inverted = data[12] == 0;
    }

    /**
     * 44-byte packet: enabled flag at byte 0 and the text's bytes from byte 12. Text over 32 bytes
     * throws.
     */
    public byte[] buildWithText(boolean enabled, String text) {
        byte[] packet = new byte[44];
        Arrays.fill(packet, (byte) 0);
        packet[0] = enabled ? (byte) 1 : (byte) 0;
        System.arraycopy(text.getBytes(), 0, packet, 12, text.getBytes().length);
        return packet;
    }

    /**
     * Same 44-byte layout, but with level at byte 1 and timeout at byte 2 instead of text. Values
     * above 255 wrap.
     */
    public byte[] buildWithValues(boolean enabled, int level, int timeout) {
        byte[] packet = new byte[44];
        Arrays.fill(packet, (byte) 0);
        packet[0] = enabled ? (byte) 1 : (byte) 0;
        packet[1] = (byte) level;
        packet[2] = (byte) timeout;
        return packet;
    }


    //region [Getters]
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInverted() {
        return inverted;
    }

    public int getLevel() {
        return level;
    }
    public int getTimeout() {
        return timeout;
    }
    //endregion
}
