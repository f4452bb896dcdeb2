package com.p2p.device;

import java.util.Arrays;

/**
 * Holds one 32-byte recording-list entry. Every multi-byte number in it is little-endian.
 */
public class FileEntry {	
	int channel;
	int type;
	byte []startTime;
	int flags;
	int status;
	int count;
	int len;
	byte []code;
	int w;
	int h;
	int duration;
	byte []thumbA;
	byte []thumbB;
	
	public FileEntry()
	{
		channel = 0;
		type = 0;
		startTime = new byte[6];
		flags = 0;
		status = 0;
		count = 0;
		len = 0;
		code = new byte[2];
		w = 0;
		h = 0;
		duration = 0;
		thumbA = new byte[4];
		thumbB = new byte[4];
		reset();
	}
	
	public FileEntry(final byte []buf, int pos)
	{
		this();
		parse(buf, pos);
	}
	
	
	public void parse(final byte []buf, int pos) {

		if ((buf == null) || (buf.length < 32))
			reset();
		else {
			// Channel, type, flags and status are taken as signed bytes, so values above 127 come
			// out negative.
			channel = buf[pos++];	
			type = buf[pos++];
			
			// Layout from pos is startTime 6, flags, status, count 2, len 2, code 2, w 2, h 2,
			// duration 4, thumbA 4 and thumbB 4.
			System.arraycopy(buf, pos, startTime, 0, startTime.length); pos += 6;
			flags = buf[pos++];	
			status = buf[pos++];
			count = (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);
			pos += 2;
			len = (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);
			pos += 2;
			System.arraycopy(buf, pos, code, 0, code.length); pos += 2;
			w = (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);
			pos += 2;
			h = (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);
			pos += 2;
						
			
			duration = (buf[pos+3] & 0xff) << 24 |  (buf[pos+2] & 0xff)  << 16 | (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);
			pos += 4;
			System.arraycopy(buf, pos, thumbA, 0, 4); pos += 4;
			System.arraycopy(buf, pos, thumbB, 0, 4);

		}
	}	

	public static String toDottedIp(byte []src)
	{
		String ip = "";
		for (int i = 0; i < src.length; i++) {
			int k = 0xff & src[i];
			if (i< src.length-1)
				ip += k + ".";
			else
				ip += k;
		}
		return ip;
	}
	
	/**
	 * Flags, status, count and len are not cleared here.
	 */
	private void reset() {
		channel = 0;
		type = 0;
		Arrays.fill(startTime, (byte) 0);
		Arrays.fill(code, (byte) 0);
		w = 0;
		h = 0;
		duration = 0;
		Arrays.fill(thumbA, (byte) 0);
		Arrays.fill(thumbB, (byte) 0);		
	}

	public int getChannel() {
		return channel;
	}

	public int getType() {
		return type;
	}

	public int getWidth() {
		return w;
	}

	public int getHeight() {
		return h;
	}

	public String getThumbA() {
		return toDottedIp(thumbA);
	}
	
	public String getThumbB() {
		return toDottedIp(thumbB);
	}
}
