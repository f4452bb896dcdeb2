/*
 * Parses a 4-byte reply into code, rate, enabled and mode, and maps a rate to its index among the
 * fixed options "30", "40" and "50". The two-argument constructor instead fills an outgoing 4-byte
 * payload, which toBytes returns. parse leaves that payload alone unless the input is null or
 * short; then reset zeroes both the payload and the fields.
 */
package com.p2p.device;

import java.util.Arrays;

public class FrameRateConfig {
    String[] options;
    byte[] payload;
    int code = 0;
    int rate = 0;
    int enabled = 0;
    int mode = 0;


    public FrameRateConfig() {
        this.options = new String[]{"30", "40", "50"};
        this.payload = new byte[4];
        this.reset();
    }

    /**
     * Leaves code, rate, enabled and mode at 0. Only the payload carries the rate at byte 1 and
     * the flag at byte 2.
     */
    public FrameRateConfig(int rate, boolean enabled) {
        this.options = new String[]{"30", "40", "50"};
        this.payload = new byte[4];
        Arrays.fill(this.payload, (byte) 0);
        this.payload[1] = (byte) rate;
        this.payload[2] = enabled ? (byte) 1 : (byte) 0;
    }


    public void parse(byte[] data) {

        if (data == null || data.length < 4) {
            this.reset();
            return;
        }
        // All four bytes are read unsigned, 0 to 255.
        this.code = (data[0] & 0xFF);
        this.rate = (data[1] & 0xFF);
        this.enabled = (data[2] & 0xFF);
        this.mode = (data[3] & 0xFF);
    }

    public static byte[] emptyPayload() {
        byte[] bytes = new byte[4];
        Arrays.fill(bytes, (byte) 0);
        return bytes;
    }

    public static byte[] emptyPacket() {
        byte[] bytes = new byte[8];
        Arrays.fill(bytes, (byte) 0);
        return bytes;
    }

    /**
     * Compares the rate's decimal text with each option. An unknown rate yields 0, the same as 30;
     * for example, 50 gives 2 and 45 gives 0.
     */
    public int indexOf(int rate) {
        int idx = 0;
        for (int i = 0; i < this.options.length; i++) {
            if (this.options[i].equals(String.valueOf(rate))) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    private void reset() {

        Arrays.fill(this.payload, (byte) 0);
        this.code = 0;
        this.rate = 0;
        this.enabled = 0;
        this.mode = 0;
    }

    public String[] getOptions() {
        return this.options;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Only exactly 1 counts as enabled.
     */
    public boolean isEnabled() {
        return this.enabled == 1;
    }

    /**
     * Returns the internal array itself, so a caller's writes change this object's payload.
     */
    public byte[] toBytes() {
        return this.payload;
    }

    public int getRateIndex() {
        return this.indexOf(this.rate);
    }
}
