package com.p2p.device;

import java.util.Arrays;

/**
 * Holds the 32-byte device-info record (IOCTRL 101): user and SD counts, LAN and WAN addresses.
 * Every multi-byte number in it is little-endian.
 */
public class FileEntry {	
	int userLoginCount;
	int activeUserCount;
	byte []startTime;
	int flags;
	int status;
	int count;
	int len;
	byte []code;
	int sdFileCount;
	int sdOverwriteCount;
	int duration;
	byte []lanIp;
	byte []wanIp;
	
	public FileEntry()
	{
		userLoginCount = 0;
		activeUserCount = 0;
		startTime = new byte[6];
		flags = 0;
		status = 0;
		count = 0;
		len = 0;
		code = new byte[2];
		sdFileCount = 0;
		sdOverwriteCount = 0;
		duration = 0;
		lanIp = new byte[4];
		wanIp = new byte[4];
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
			// userLoginCount, activeUserCount, flags and status are taken as signed bytes, so values
			// above 127 come out negative.
			userLoginCount = buf[pos++];	
			activeUserCount = buf[pos++];
			
			// Layout from pos is startTime 6, flags, status, count 2, len 2, code 2, sdFileCount 2,
			// sdOverwriteCount 2, duration 4, lanIp 4 and wanIp 4.
			System.arraycopy(buf, pos, startTime, 0, startTime.length); pos += 6;
			flags = buf[pos++];	
			status = buf[pos++];
			count = (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);
			pos += 2;
			len = (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);
			pos += 2;
			System.arraycopy(buf, pos, code, 0, code.length); pos += 2;
			sdFileCount = (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);
			pos += 2;
			sdOverwriteCount = (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);
			pos += 2;
						
			
			duration = (buf[pos+3] & 0xff) << 24 |  (buf[pos+2] & 0xff)  << 16 | (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);
			pos += 4;
			System.arraycopy(buf, pos, lanIp, 0, 4); pos += 4;
			System.arraycopy(buf, pos, wanIp, 0, 4);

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
		userLoginCount = 0;
		activeUserCount = 0;
		Arrays.fill(startTime, (byte) 0);
		Arrays.fill(code, (byte) 0);
		sdFileCount = 0;
		sdOverwriteCount = 0;
		duration = 0;
		Arrays.fill(lanIp, (byte) 0);
		Arrays.fill(wanIp, (byte) 0);		
	}

	public int getUserLoginCount() {
		return userLoginCount;
	}

	public int getActiveUserCount() {
		return activeUserCount;
	}

	public int getSdFileCount() {
		return sdFileCount;
	}

	public int getSdOverwriteCount() {
		return sdOverwriteCount;
	}

	public String getLanIp() {
		return toDottedIp(lanIp);
	}
	
	public String getWanIp() {
		return toDottedIp(wanIp);
	}
}
