/*
 * Holds a channel number and a value and serializes them into a zero-filled 8-byte record.
 */
package com.p2p.device;

import java.util.Arrays;

public class ChannelValue {
    int channel = 0;
    int value = 0;

    public ChannelValue(){
       this(0);
    }
    public ChannelValue(int channel){
        this(channel,0);
    }

    public ChannelValue(int channel, int value){
        this.channel = channel;
        this.value = value;
    }

    /**
     * Only the low byte of each field is written, the channel at byte 0 and the value at byte 4.
     * For example, channel 258 is stored as 2.
     */
    public byte[] toBytes(){
        byte[] bytes = new byte[8];
        Arrays.fill(bytes,(byte)0);
        bytes[0] = (byte)this.channel;
        bytes[4] = (byte)this.value;

        return bytes;
    }
}
