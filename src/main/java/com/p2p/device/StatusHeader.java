/*
 * Reads a channel byte and a mode byte. A null or under-8-byte buffer restores channel 0 and mode
 * 4, and getMode returns 0-255.
 */
package com.p2p.device;

public class StatusHeader {
	short channel;
	byte mode;
	
	public StatusHeader()
	{
		channel = 0;
		mode = 4;
	}
	
	public void parse(byte b[], int pos)
	{
		if ((b == null) || (b.length < 8))
		{
			channel = 0;
			mode = 4;	
		}
		else
		{
			channel = (short) (b[pos++] & 255);
			mode = b[pos];
		}
	}
	
	public int getMode() {
		return mode & 255;
	}
}
