/*
 * Holds one sensor entry: index, 4-byte id, active flag, type, arm, node, misc, position and name.
 * It classifies the entry by type code and serializes it to a 32-byte record. It can also read an
 * 8-byte header into id, node, type and misc.
 */
package com.p2p.device;

import java.util.Arrays;

public class SensorData {
    public int index;
    public byte[] id = new byte[4];
    public byte active;
    public byte type;
    public byte arm;
    public byte node;
    public byte misc;
    public byte pos;
    public String name;

    public  SensorData(){
        this.clear();
    }
    /**
     * Copies the first four bytes of id, so a shorter id throws. The name reference is kept as
     * given.
     */
    public SensorData(int index, byte[] id, byte active, byte type, byte arm, byte node, byte misc, byte pos, String name) {

        System.arraycopy(id, 0, this.id, 0, this.id.length);
        this.index = index;
        this.active = active;
        this.type = type;
        this.arm = arm;
        this.node = node;
        this.misc = misc;
        this.pos = pos;
        this.name = name;
    }

    private void clear() {
        Arrays.fill(this.id, (byte) 0);
        this.active = 0;
        this.type = 0;
        this.arm = 0;
        this.node = 0;
        this.misc = 0;
        this.pos = 0;
        this.name = "";
    }

    public boolean isActive(){
        return this.active!=0;
    }

    /**
     * pos is a signed byte, so stored values above 127 come back negative.
     */
    public int getPos(){
        return this.pos;
    }

    public void setActive(boolean active){
        this.active = (byte) (active?1:0);
    }

    /**
     * Accepts type codes 16, 17, 22 and 55. isMotionType accepts the same set without 22.
     */
    public boolean isTriggerType(){
        return this.type==16
                || this.type==17
                || this.type==22
                || this.type==55;
    }

    public boolean isMotionType(){
        return this.type==16
                || this.type==17
                || this.type==55;
    }


    /**
     * Stores the given flag in this object before writing it, so calling this changes isActive.
     */
    public byte[] toBytes(boolean active) {
        byte[] data = new byte[32];
        Arrays.fill(data, (byte) 0);
        this.active = (byte) (active ? 1 : 0);
        // Layout: index at 0 to 3 (little-endian), id at 4 to 7, active 8, type 9, arm 10, node
        // 11, misc 12, pos 13, and the name from 14 (up to 18 bytes).
        System.arraycopy(ByteUtils.intToBytes(this.index), 0, data, 0, 4);
        System.arraycopy(this.id, 0, data, 4, this.id.length);
        data[8] = this.active;
        data[9] = this.type;
        data[10] = this.arm;

        data[11] = this.node;
        data[12] = this.misc;
        data[13] = this.pos;
        // Counts bytes in the platform default charset, so a multi-byte character can be split at
        // the cut.
        int nameLen = this.name.getBytes().length <= 18 ? this.name.getBytes().length : 18;
        System.arraycopy(this.name.getBytes(), 0, data, 14, nameLen);
        return data;
    }

    /**
     * The id comes from bytes 0 to 3, then node, type and misc from bytes 4, 5 and 6. Byte 7 is
     * returned rather than stored.
     */
    public byte parseHeader(byte[] data){
        System.arraycopy(data, 0, this.id,0,4);
        this.node = (byte) (data[4] & 0xFF);
        this.type = (byte) (data[5] & 0xFF);
        this.misc = (byte) (data[6] & 0xFF);
        return (byte) (data[7] & 0xFF);
    }
}
