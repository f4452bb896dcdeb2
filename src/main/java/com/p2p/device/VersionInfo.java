/*
 * Reads a 16-bit type and a 16-bit data size, both little-endian, plus a flag byte from a 16-byte
 * block at an offset. Null or short input zeroes all three.
 */
package com.p2p.device;

public class VersionInfo{
    int type = 0;
    int dataSize = 0;
    byte flag = 0;

    public void parse(byte[]data, int offset){
        if(data==null || data.length<offset+16) {
            this.reset();
            return;
        }
        type = (((data[0+offset] & 0xFF) << 0) | ((data[1+offset] & 0xFF) << 8));
        dataSize = (((data[2+offset] & 0xFF) << 0) | ((data[3+offset] & 0xFF) << 8));
        // Only bytes 0 to 4 are used, and the flag stays a signed byte.
        flag = data[4+offset];
    }

    private void reset(){
        type = 0;
        dataSize = 0;
        flag = 0;
    }
    
    public int getType(){
        return type;
    }
    public int getDataSize(){
        return dataSize;
    }
    public byte getFlag(){
        return flag;
    }
}
