/*
 * Reads five consecutive unsigned bytes (type, flag, channel, mode, quality) from pos. A null or
 * under-8-byte buffer zeroes all five.
 */
package com.p2p.device;

public class StreamConfig {
	short type;
	short flag;
	short channel;
	short mode;
	short quality;

	public StreamConfig() {
		type = 0;
		flag = 0;
		channel = 0;
		mode = 0;
		quality = 0;
	}

	public void parse(byte b[], int pos) {
		if ((b == null) || (b.length < 8))
			reset();
		else {
			type = (short) (b[pos++] & 255);
			flag = (short) (b[pos++] & 255);
			channel = (short) (b[pos++] & 255);
			mode = (short) (b[pos++] & 255);
			quality = (short) (b[pos++] & 255);
		}
	}

	private void reset() {
		type = 0;
		flag = 0;
		channel = 0;
		mode = 0;
		quality = 0;
	}

	public int getChannel() {
		return channel;
	}

	public int getMode() {
		// An out-of-range value is replaced with 0 and stored back, so mode 5 becomes 0 and stays
		// 0 on later calls. quality is kept to 0-2 the same way.
		if (mode < 0 || mode > 3)
			mode = 0;
		return mode;
	}

	public int getQuality() {
		if (quality < 0 || quality > 2)
			quality = 0;
		return quality;
	}
}
