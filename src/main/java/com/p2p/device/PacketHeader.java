/*
 * Parses a 16-byte little-endian header at an offset. It yields codec id, mode and level nibbles,
 * type, sub-type, channel, length, data size and timestamp. Null or short input clears every field
 * except level and sub-type.
 */
package com.p2p.device;

public class PacketHeader {

    int codecId = 0;
    byte mode = 0;
    byte level = 0;
    byte type = 0;
    byte subType;
    byte channel = 0;
    short length = 0;
    int dataSize = 0;
    long timestamp = 0;

    public void parse(byte[] data, int offset) {
        if (data == null || data.length < offset + 16) {
            reset();
            return;
        }
        codecId = ((data[offset + 0] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
        // Byte 2 holds two nibbles: the low four bits are the mode and the high four bits are the
        // level. For example, 0x52 gives mode 2 and level 5.
        mode = (byte) ((data[offset + 2] & 0xF));
        level = (byte) ((data[offset + 2] & 0xF0) >>> 4);
        type = data[offset + 3];
        subType = data[offset + 4];
        channel = data[offset + 5];
        // Kept as a short, so values from 0x8000 upward read negative through getLength.
        length = (short) (((data[offset + 6] & 0xFF) << 0) | ((data[offset + 7] & 0xFF) << 8));
        // Values above 0x7FFFFFFF come back negative.
        dataSize = (((data[offset + 8] & 0xFF) << 0)
                | ((data[offset + 9] & 0xFF) << 8)
                | ((data[offset + 10] & 0xFF) << 16)
                | ((data[offset + 11] & 0xFF) << 24));
        // The top byte is cast to long before shifting, so the timestamp stays an unsigned 32-bit
        // value.
        timestamp = (((data[offset + 12] & 0xFF) << 0)
                | ((data[offset + 13] & 0xFF) << 8)
                | ((data[offset + 14] & 0xFF) << 16)
                | ((long) (data[offset + 15] & 0xFF) << 24));
    }

    private void reset() {
        codecId = 0;
        mode = 0;
        type = 0;
        channel = 0;
        length = 0;
        dataSize = 0;
        timestamp = 0;
    }

    //region [Getters]
    public int getCodecId() {
        return codecId;
    }

    public int getMode() {
        return mode & 0x00FF;
    }

    public int getType() {
        return type & 0x00FF;
    }

    public byte getSubType() {
        return subType;
    }

    public short getLength() {
        return length;
    }

    public int getChannel() {
        return channel & 0xFF;
    }

    public int getDataSize() {
        return dataSize;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLevel() {
        return level;
    }
    //endregion

	public int getTypeCount(){
		// One more than the unsigned type byte. For example, type 0xFF gives 256.
		return (type & 0x00FF) +1;
	}


}
