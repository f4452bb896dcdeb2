/*
 * Reads two little-endian 16-bit values from the first four bytes of a block. The block must be at
 * least 16 bytes long, and null or shorter input zeroes both values.
 */
package com.p2p.device;

public class PairHeader {
    int first = 0;
    int second = 0;

    public void parse(byte[] data){
        if(data==null || data.length<16) {
            this.reset();
            return;
        }
        first = (((data[0] & 0xFF) << 0) | ((data[1] & 0xFF) << 8));
                second = (((data[2] & 0xFF) << 0) | ((data[3] & 0xFF) << 8));
    }

    private void reset(){
        first = 0;
        second = 0;
    }

    public int getFirst(){
        return first;
    }
    public int getSecond(){
        return second;
    }
}
