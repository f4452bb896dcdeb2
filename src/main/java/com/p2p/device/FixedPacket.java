/*
 * Holds a 32-byte payload plus single code, sub-code, index and extra bytes. getPacketSize reports
 * 36, the payload plus those four bytes.
 */
package com.p2p.device;

public class FixedPacket {
    public byte[] payload = new byte[32];
    public byte code;
    public byte subCode;
    public byte index;
    public byte extra;

    public FixedPacket(byte[] data, byte code, byte subCode, byte index, byte extra) {
        // Data over 32 bytes throws, and shorter data leaves the rest of the payload zero.
        System.arraycopy(data, 0, this.payload, 0, data.length);
        this.code = code;
        this.subCode = subCode;
        this.index = index;
        this.extra = extra;
    }

    public static int getPacketSize() {
        return 36;
    }

}
