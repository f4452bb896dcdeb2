/*
 * Encodes bytes to standard Base64 text and decodes it back, with '=' padding, using lookup tables
 * that the static block fills before either method is called. The encoder turns each group of
 * three input bytes into four characters. The decoder strips trailing '=' and rebuilds the bytes.
 */
package com.vallenor.security.gcm;

/**
 * 该工具类用于加解密Base64数据。
 */
public class Base64 {
    static char encodeTable[] = new char[64];

    public static final String encode(byte[] data) {
        int ssLength = data.length;
        // number of output characters before '=' padding
        int oDataLen = (ssLength * 4 + 2) / 3;

        int pads = 0;
        if (ssLength % 3 != 0) {
            pads = 3 - (ssLength % 3);
        }
        ssLength += pads;

        // The length is rounded up to a whole number of 3-byte groups first, so the output is
        // always a multiple of 4 characters, and empty input gives an empty string.
        int eeLength = ((ssLength * 4) / 3);
        char ee[] = new char[eeLength];

        int ss_i = 0;
        int ee_i = 0;
        while (ss_i < data.length) {
            int s0 = data[ss_i++] & 0xff;
            // Missing bytes in the last group count as zero, so they only add zero bits to the
            // characters that are kept.
            int s1 = ss_i < data.length ? data[ss_i++] & 0xff : 0;
            int s2 = ss_i < data.length ? data[ss_i++] & 0xff : 0;

            int e0 = s0 >>> 2;
            int e1 = (0x03 & s0) << 4 | s1 >>> 4;
            int e2 = (0x0f & s1) << 2 | s2 >>> 6;
            int e3 = 0x3f & s2;

            ee[ee_i++] = encodeTable[e0];
            ee[ee_i++] = encodeTable[e1];
            ee[ee_i] = ee_i < oDataLen ? encodeTable[e2] : '=';
            ee_i++;
            ee[ee_i] = ee_i < oDataLen ? encodeTable[e3] : '=';
            ee_i++;
        }

        return new String(ee);
    }

    static byte[] decodeTable;


    public static byte[] decode(byte[] data, int off, int len) {
        if (len % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }

        // Padding is removed before the byte count is worked out, so "QUI=" has 3 real characters
        // and decodes to (3*3)/4 = 2 bytes.
        while (len > 0 && data[off + len - 1] == '=') {
            len--;
        }

        int ss_len = (3 * len) / 4;
        byte[] ss = new byte[ss_len];

        int ss_i = 0;
        int ee_i = off;
        int eeLim = ee_i + len;
        byte pad = 'A';
        while (ee_i < eeLim) {
            byte e0 = data[ee_i++];
            byte e1 = data[ee_i++];
            // A missing third or fourth character is replaced by 'A', which has the value 0, so it
            // adds only zero bits.
            byte e2 = ee_i < eeLim ? data[ee_i++] : pad;
            byte e3 = ee_i < eeLim ? data[ee_i++] : pad;

            if (e0 > 127 || e1 > 127 || e2 > 127 || e3 > 127) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            byte d0 = decodeTable[e0];
            byte d1 = decodeTable[e1];
            byte d2 = decodeTable[e2];
            byte d3 = decodeTable[e3];
            if (d0 < 0 || d1 < 0 || d2 < 0 || d3 < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            int s0 = (d0 << 2) | (d1 >>> 4);
            int s1 = ((d1 & 0xf) << 4) | (d2 >>> 2);
            int s2 = ((d2 & 3) << 6) | d3;

            ss[ss_i++] = (byte) s0;
            // These guards drop the extra zero bytes that a padded final group would otherwise
            // produce.
            if (ss_i < ss_len) {
                ss[ss_i++] = (byte) s1;
            }
            if (ss_i < ss_len) {
                ss[ss_i++] = (byte) s2;
            }
        }

        return ss;
    }

    static {
        int i = 0;
        for (char ch = 'A'; ch <= 'Z'; ch++) {
            encodeTable[i++] = ch;
        }
        for (char ch = 'a'; ch <= 'z'; ch++) {
            encodeTable[i++] = ch;
        }
        for (char ch = '0'; ch <= '9'; ch++) {
            encodeTable[i++] = ch;
        }
        encodeTable[i++] = '+';
        encodeTable[i++] = '/';

        // Entries start at -1 so that any ASCII character outside the alphabet is rejected by the
        // check in decode.
        decodeTable = new byte[128];
        for (i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }
        for (i = 0; i < 64; i++) {
            decodeTable[encodeTable[i]] = (byte) i;
        }
    }
}
