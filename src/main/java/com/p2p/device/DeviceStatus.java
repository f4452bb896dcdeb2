/*
 * Decodes a device status record into fixed-size byte arrays and numbers, then formats them for
 * display as NUL-terminated strings, dotted byte lists and size text. parse fills the fields from
 * a buffer, and the getters only format whatever the last parse or reset left.
 */
package com.p2p.device;

import java.util.Arrays;

public class DeviceStatus {
	byte []model;
	byte []vendor;
	byte []firmwareVersion;
	int port;
	long totalSize;
	long freeSize;
	int type;
	int enabledFlag;
	byte []gateway;
	byte []deviceName;

	public static String readString(byte []src)
	{
		int pos = 0;
		// Scanning stops at the first zero byte or the array end, so a field with no NUL uses all
		// its bytes. The bytes decode with the platform default charset.
		while ((pos < src.length) && (src[pos] != 0))
			pos++;
		return (pos == 0) ? "" : new String(src, 0, pos);
	}

	public DeviceStatus()
	{	
		model = new byte[16];
		vendor = new byte[16];
		firmwareVersion = new byte[4];
		port = 0;
		totalSize = 0;
		freeSize = 0;
		type = 0;
		enabledFlag = 0;
		gateway = new byte[4];
		deviceName = new byte[16];
		reset();
	}
	/**
	 * Layout from pos: model 16, vendor 16, firmwareVersion 4, then port, total and free sizes as little-endian
	 * 4-byte values, then type at offset 52 and the enabled byte.
	 */
	public void parse(byte []buf, int pos) {			
		if ((buf == null) || (buf.length < 56))
			reset();
		else
		{						
			System.arraycopy(buf, pos, model, 0, 16); pos += 16;
			System.arraycopy(buf, pos, vendor, 0, 16); pos += 16;
			System.arraycopy(buf, pos, firmwareVersion, 0, 4); pos += 4;
			port = (buf[pos+3] & 0xff) << 24 |  (buf[pos+2] & 0xff)  << 16 | (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);  pos += 4;
			totalSize = (buf[pos+3] & 0xff) << 24 |  (buf[pos+2] & 0xff)  << 16 | (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);  pos += 4;
			freeSize = (buf[pos+3] & 0xff) << 24 |  (buf[pos+2] & 0xff)  << 16 | (buf[pos+1] & 0xff) << 8 | (buf[pos+0] & 0xff);  pos += 4;
			type = buf[pos++] &0xFF;
			enabledFlag = buf[pos] &0xFF;

			// Relative to pos, type sits at 48 and the enabled byte at 49. A 56-byte buffer holds
			// the gateway at 50-53. An 88-byte buffer holds the gateway at 52-55 and the name at
			// 56-71. Other lengths leave both arrays unchanged.
			if (buf.length == 56)
			{
				pos ++;
				System.arraycopy(buf, pos, gateway, 0, 4); 
			}
			else if (buf.length == 88)
			{
				pos += 3;
				System.arraycopy(buf, pos, gateway, 0, 4); pos += 4;
				System.arraycopy(buf, pos, deviceName, 0, 16);
			}
		}
	}
	
	public static String toDottedIp(byte []src)
	{
		String ip = "";
		// Bytes are printed from last to first, so {1, 0, 168, 192} gives 192.168.0.1. An empty
		// array gives "".
		for (int i = src.length -1; i >= 0; i--) {
			int k = 0xff & src[i];
			if (i>=1)
				ip += k + ".";
			else
				ip += k;
		}
		return ip;
	}
	/**
	 * type, enabledFlag, gateway and deviceName are not touched here.
	 */
	protected void reset() {
		Arrays.fill(model, (byte) 0);
		Arrays.fill(vendor, (byte) 0);
		Arrays.fill(firmwareVersion, (byte) 0);
		port = 0;
		totalSize = 0;
		freeSize = 0;
	}
	public String getModel() {
		return readString(model);
	}
	public String getVendor() {
		return readString(vendor);
	}
	public String getDeviceName() {
		return readString(deviceName);
	}
	public String getFirmwareVersion() {
		return toDottedIp(firmwareVersion);
	}
	public long getTotalSize() {
		return totalSize;
	}
	public long getFreeSize() {
		return freeSize;
	}
	public String getTotalSizeText()
	{
		// The value is multiplied by 1,000,000 before formatting. Zero or negative values show as
		// 0 MB without calling the formatter.
		return totalSize > 0? ByteUtils.formatSize(totalSize * 1000000, true) : "0 MB";
	}
	public String getFreeSizeText()
	{
		return freeSize > 0? ByteUtils.formatSize(freeSize * 1000000, true) : "0 MB";
	}
	public int getType() {
		return type;
	}
	public boolean isEnabled() {
		return enabledFlag == 1;
	}
	public String getGateway() {
		return toDottedIp(gateway);
	}
}
