/*
 * Builds a zero-filled 72-byte packet. It holds up to 31 bytes of the first field at 0, the code
 * at 32, the sub-code at 33 and up to 31 bytes of the second field at 36.
 */
package com.p2p.device;

public class ControlPacketBuilder {
    public static byte[] build(byte[] firstField, byte code, byte subCode, byte[] secondField) {
        byte[] packet = new byte[72];
        int len =firstField.length>31?31:firstField.length;
        System.arraycopy(firstField, 0, packet, 0, len);
        packet[32] = code;
        packet[33] = subCode;
        System.arraycopy(secondField, 0, packet, 36, secondField.length>31?31:secondField.length);
        return packet;
    }

}
