/*
 * Keeps four bytes and splits them into the top byte and the lower 24 bits read little-endian.
 * Null or short input zeroes them.
 */
package com.p2p.device;

import java.util.Arrays;

public class FourByteValue {
    byte[] bytes = new byte[4];

    public void setBytes(byte[] data){
        if(data==null || data.length<4) {
            Arrays.fill(bytes,(byte)0);
            return;
        }
        System.arraycopy(data,0,bytes,0,bytes.length);
    }

    public int getHighByte(){
        return (bytes[3] & 0xFF);
    }

    /**
     * For example, bytes 01 02 03 04 give 0x030201 here and 4 from getHighByte.
     */
    public int getLow24Bits(){
        return  (((bytes[0] & 0xFF) << 0)
                | ((bytes[1] & 0xFF) << 8)
                | ((bytes[2] & 0xFF) << 16));
    }
}
