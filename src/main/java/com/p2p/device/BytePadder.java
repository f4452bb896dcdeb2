/*
 * Copies the input into the front of a new zero-filled 256-byte array; longer input throws.
 */
package com.p2p.device;

import java.util.Arrays;

public class BytePadder {
    public static byte[] pad(byte[] data) {
        byte[] padded = new byte[256];
        Arrays.fill(padded, (byte) 0);
        System.arraycopy(data, 0, padded, 0, data.length);
        return padded;
    }

}
