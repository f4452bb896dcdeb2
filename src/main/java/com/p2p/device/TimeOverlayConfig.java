package com.p2p.device;

import java.util.Arrays;

/**
 * Time overlay settings exchanged as an 8-byte block; only bytes 0 to 4 carry values.
 */
public class TimeOverlayConfig {
    private final String[] formats = {"[IPCAM] YYYY-MM-DD TUE hh:mm:ss AM",
            "[IPCAM] YYYY-MM-DD TUE hh:mm:ss",
            "[IPCAM] MM/DD/YYYY TUE hh:mm:ss AM",
            "[IPCAM] MM/DD/YYYY TUE hh:mm:ss"};

    private int enabled;
    private int dateStyle;
    private int timeStyle;
    private int hour12;
    private int formatIndex;

    public TimeOverlayConfig() {
        this.resetDefaults();
    }

    public TimeOverlayConfig(boolean enabled, int dateStyle, int timeStyle, int hour12, int formatIndex) {
        this.enabled = enabled?1:0;
        this.dateStyle = dateStyle;
        this.timeStyle = timeStyle;
        this.hour12 = hour12;
        this.formatIndex = formatIndex;
    }

    /**
     * These defaults serve both the no-argument constructor and parse when it gets null or a short
     * buffer.
     */
    private void resetDefaults() {
        this.enabled = 1;
        this.dateStyle = 3;
        this.timeStyle = 0;
        this.hour12 = 1;
        this.formatIndex = 0;
    }

    public void parse(byte[] data) {
        // Null or fewer than 8 bytes falls back to the defaults rather than a partial read.
        if(data!=null && data.length>=8){
            // Each byte is read unsigned, so every value is in 0 to 255.
            this.enabled = data[0]&0xff;
            this.dateStyle = data[1]&0xff;
            this.timeStyle = data[2]&0xff;
            this.hour12 = data[3]&0xff;
            this.formatIndex = data[4]&0xff;
        }else{
            this.resetDefaults();
        }

    }

    public static byte[] zeroBytes(){
        byte[] bytes = new byte[8];
        Arrays.fill(bytes,(byte) 0);
        return bytes;
    }


    public byte[] toBytes(){
        byte[] bytes = new byte[8];
        Arrays.fill(bytes,(byte) 0);
        // The casts keep only the low 8 bits, so values above 255 wrap.
        bytes[0] = (byte) this.enabled;
        bytes[1] = (byte) this.dateStyle;
        bytes[2] = (byte) this.timeStyle;
        bytes[3] = (byte) this.hour12;
        bytes[4] = (byte) this.formatIndex;
        return bytes;
    }

    //region [Getters]
    public boolean isEnabled() {
        // Only exactly 1 counts as enabled; any other nonzero value reads as disabled.
        return this.enabled == 1;
    }

    public int getDateStyle() {
        return dateStyle;
    }

    public int getTimeStyle() {
        return timeStyle;
    }

    public int getHour12() {
        return hour12;
    }

    public int getFormatIndex() {
        return formatIndex;
    }

    public String getFormatPattern() {
        // An out-of-range index falls back to the first pattern instead of throwing.
        if (this.formatIndex < 0 || this.formatIndex >= this.formats.length) {
            return this.formats[0];
        }
        return this.formats[this.formatIndex];
    }
    //endregion
}
