/*
 * Converts between byte arrays and short, int and long values with the low byte first, and formats
 * byte counts for display. The readers take bytes starting at an offset, and the writers return
 * new arrays in the same order.
 */
package com.p2p.device;

import java.util.Locale;

public class ByteUtils {

    /**
     * Combines two bytes with the low byte first. For example, 0x34 then 0x12 gives 0x1234.
     * Results from 0x8000 upward come back negative after the short cast.
     */
    public final static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 255) << 0) + ((data[offset + 1] & 255) << 8));
    }

    public final static int readInt(byte[] data, int offset) {
        return ((data[offset] & 255) << 0) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
    }

    /**
     * Only lengths 1, 2 and 4 are decoded, and any other length returns 0. A 4-byte value with the
     * top bit set comes back negative.
     */
    public final static int bytesToInt(byte[] buf) {
        if (buf.length == 1)
            return buf[0] & 0xFF;
        if (buf.length == 2)
            return ((buf[0] & 0xFF) << 0) + ((buf[1] & 0xFF) << 8);
        else if (buf.length == 4) {
            return ((buf[0] & 0xFF) << 0)
                    | ((buf[1] & 0xFF) << 8)
                    | ((buf[2] & 0xFF) << 16)
                    | ((buf[3] & 0xFF) << 24);
        }
        return 0;
    }

    public final static byte[] longToBytes(long v) {
        return new byte[]{
                (byte) (v),
                (byte) (v >>> 8),
                (byte) (v >>> 16),
                (byte) (v >>> 24),
                (byte) (v >>> 32),
                (byte) (v >>> 40),
                (byte) (v >>> 48),
                (byte) (v >>> 56)
        };
    }
    public final static byte[] intToBytes(int v) {
        return new byte[]{
                (byte) (v),
                (byte) (v >>> 8),
                (byte) (v >>> 16),
                (byte) (v >>> 24)
        };
    }

    public final static byte[] shortToBytes(short v) {
        return new byte[]{
                (byte) (v),
                (byte) (v >>> 8),
        };
    }

    /**
     * Finds the largest power of unit not above bytes by dividing logarithms. For example, 1536
     * with si false gives exp 1, prefix Ki and "1.5 KiB". Counts below one unit are printed raw
     * with " B".
     */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

}
