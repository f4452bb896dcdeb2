/*
 * Packs a code, an option and three strings into one zero-filled request; nothing is read back.
 */
package com.p2p.device;

import java.util.Arrays;

public class SetupPacketBuilder {

    /**
     * 512-byte packet: code, option, then three 128-byte text slots at offsets 2, 130 and 258.
     * Each text is cut to 128 bytes.
     */
    public static byte[] build(int code, int option, String firstText, String secondText, String thirdText) {
        byte[] packet = new byte[512];
        Arrays.fill(packet, (byte) 0);
        packet[0] = (byte) code;
        packet[1] = (byte) option;
        // Lengths are in bytes of the platform default charset. A 128-byte text fills its slot
        // with no zero after it, and the slots sit back to back, so the next text follows
        // directly. Bytes 386 to 511 always stay zero.
        int len = firstText.getBytes().length;

        if (len > 128) {
            len = 128;
        }

        System.arraycopy(firstText.getBytes(), 0, packet, 2, len);
        len = secondText.getBytes().length;

        if (len > 128) {
            len = 128;
        }

        System.arraycopy(secondText.getBytes(), 0, packet, 130, len);
        len = thirdText.getBytes().length;

        if (len > 128) {
            len = 128;
        }

        System.arraycopy(thirdText.getBytes(), 0, packet, 258, len);
        return packet;
    }

}
