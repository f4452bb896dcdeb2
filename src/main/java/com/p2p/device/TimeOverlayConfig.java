/*
 * Holds time-overlay settings: enabled flag, position, board color, font size and format index. It
 * reads and writes them as an 8-byte record whose first five bytes carry the fields. It maps the
 * format index to one of four fixed pattern strings.
 */
package com.p2p.device;

import java.util.Arrays;

public class TimeOverlayConfig {
    private final String[] formats = {"[IPCAM] YYYY-MM-DD TUE hh:mm:ss AM",
            "[IPCAM] YYYY-MM-DD TUE hh:mm:ss",
            "[IPCAM] MM/DD/YYYY TUE hh:mm:ss AM",
            "[IPCAM] MM/DD/YYYY TUE hh:mm:ss"};

    private int enabled;
    private int position;
    private int boardColor;
    private int fontSize;
    private int formatIndex;

    public TimeOverlayConfig() {
        this.resetDefaults();
    }

    public TimeOverlayConfig(boolean enabled, int position, int boardColor, int fontSize, int formatIndex) {
        this.enabled = enabled?1:0;
        this.position = position;
        this.boardColor = boardColor;
        this.fontSize = fontSize;
        this.formatIndex = formatIndex;
    }

    /**
     * The defaults are enabled, position 3, color 0, font size 1 and the first format. parse falls
     * back to them for null or short input.
     */
    private void resetDefaults() {
        this.enabled = 1;
        this.position = 3;
        this.boardColor = 0;
        this.fontSize = 1;
        this.formatIndex = 0;
    }

    /**
     * Needs 8 bytes though only bytes 0 to 4 are read. The fields come out unsigned, 0 to 255.
     */
    public void parse(byte[] data) {
        if(data!=null && data.length>=8){
            this.enabled = data[0]&0xff;
            this.position = data[1]&0xff;
            this.boardColor = data[2]&0xff;
            this.fontSize = data[3]&0xff;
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
        // Values are cut to their low byte. For example, a position of 260 is written as 4.
        bytes[0] = (byte) this.enabled;
        bytes[1] = (byte) this.position;
        bytes[2] = (byte) this.boardColor;
        bytes[3] = (byte) this.fontSize;
        bytes[4] = (byte) this.formatIndex;
        return bytes;
    }

    //region [Getters]
    public boolean isEnabled() {
        // Only exactly 1 counts as enabled, so a parsed 2 reads as disabled.
        return this.enabled == 1;
    }

    public int getPosition() {
        return position;
    }

    public int getBoardColor() {
        return boardColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getFormatIndex() {
        return formatIndex;
    }

    public String getFormatPattern() {
        // Out-of-range indexes, such as 7 from a parsed byte, fall back to the first pattern
        // rather than throwing.
        if (this.formatIndex < 0 || this.formatIndex >= this.formats.length) {
            return this.formats[0];
        }
        return this.formats[this.formatIndex];
    }
    //endregion
}
