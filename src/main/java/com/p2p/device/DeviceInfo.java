/*
 * Decodes a fixed-layout binary device-information record into camera settings, storage figures
 * and version data, and exposes them through getters. parse copies fields from fixed offsets
 * relative to index. It reads multi-byte numbers as little-endian and version digits as ASCII, and
 * reads the trailing name, extra-info, type and cloud fields only when the array is long enough.
 * Firmware version and storage sizes go into fields inherited from DeviceStatus, which the version
 * and size getters read back. The text getters cut their fixed byte arrays at the first zero byte.
 */
package com.p2p.device;

import android.util.Log;

public class DeviceInfo extends DeviceStatus
{
	/**
	 * These initial values are what the getters report until parse overwrites them.
	 */
	private int batteryMode = 0;
	
	private int saturation = 0;
	private int brightness = 0;
	private int contrast = 0;	
	private int audioEnabled = 1;
	private int motionDetectEnabled = 1;
	private int nightVisionEnabled = 1;
	private int recordEnabled = 0;
	private int savingTime = 90;
	private int framerate = 10;
	private int reserved = 0;
	private int width = 0;
	private int height = 0;
	private int recCycle = 5;
	private int streamType = 1;
	private int recordMode = 0;
	
	private byte[] hardwareVersion = new byte[4];
	
	private byte[] deviceName2 = new byte[32];
	
	private byte[] extraInfo = new byte[64];
	
	private byte[] deviceType = new byte[10];
	
	private int cloudBlinded = 0;
	
	long sdRawSize = 0;
	
	@Override
	public void parse(byte bytes[],int index){
		Log.d("JswTest", "Set Sensor Dev Info ");
		
		// A null array or one shorter than 216 bytes gets only reset(). This check and the later
		// ones measure the whole array, not index plus length; with index 0 the last mandatory
		// offset read, 184, lies inside the 216-byte minimum.
		if (bytes == null || bytes.length < 216)
		{
			reset();
			return;
		}
		
		reset();
		
		batteryMode = bytes[index + 0] & 0xFF;
		motionDetectEnabled = bytes[index + 3] & 0xFF;
		
		nightVisionEnabled = (0xFF & bytes[index + 5]);
		
		// firmware version, digits are sent as ASCII characters
		System.arraycopy(bytes,index + 68, firmwareVersion,0, 4);
		for(int i=0;i<firmwareVersion.length;i++) 
			firmwareVersion[i]-=0x30;

		// hardware version, digits are sent as ASCII characters
		System.arraycopy(bytes,index + 92, hardwareVersion,0, 4);
		for(int i=0;i<hardwareVersion.length;i++) 
			hardwareVersion[i] -= 0x30;

		// little-endian 32-bit values
		sdRawSize = ((bytes[index + 140 + 3] & 0xFF) << 24) | ((bytes[index + 140 + 2] & 0xFF) << 16) 
			| ((bytes[index + 140 + 1] & 0xFF) << 8) | (bytes[index + 140]& 0xFF);
		// Bytes 00 10 00 00 at offset 144 give 0x00001000 = 4096, which the division below turns
		// into 4.
		totalSize = ((bytes[index + 144 + 3] & 0xFF) << 24) | ((bytes[index + 144 + 2] & 0xFF) << 16) 
				| ((bytes[index + 144 + 1] & 0xFF) << 8) | (bytes[index + 144]& 0xFF);
		totalSize /= 1024;
		freeSize = ((bytes[index + 148 + 3] & 0xFF) << 24) | ((bytes[index + 148 + 2] & 0xFF) << 16) 
					| ((bytes[index + 148 + 1] & 0xFF) << 8) | (bytes[index + 148]& 0xFF);
		freeSize /= 1024;
		
		// little-endian 16-bit values
		savingTime = ((bytes[index + 152 + 1] & 0xFF) << 8) | (bytes[index + 152]& 0xFF);
		width = ((bytes[index + 154 + 1] & 0xFF) << 8) | (bytes[index + 154]& 0xFF);
		height = ((bytes[index + 156 + 1] & 0xFF) << 8) | (bytes[index + 156]& 0xFF);

		framerate = bytes[index + 162] & 0xFF;
		
		contrast = 0xFF & bytes[index + 165];
		saturation = 0xFF & bytes[index + 166];
		brightness = 0xFF & bytes[index + 167];
		
		recCycle = 0xFF & bytes[index + 169];
		
		recordMode = 0xFF & bytes[index + 171];
		
		audioEnabled = bytes[index + 182] & 0xFF;
		
		recordEnabled = bytes[index + 183] & 0xFF;
		
		streamType = bytes[index + 184] & 0xFF;
		
		// Each optional block follows the previous one: the name at 185 to 216, extra info at 217
		// to 280, the type at 281 to 290 and the cloud flag at 301. An array too short for a block
		// leaves that field untouched by this call.
		if (bytes.length >= 217)
		{
			System.arraycopy(bytes, index + 185, deviceName2, 0, 32);
		}
		
		if (bytes.length >= 281)
		{
			System.arraycopy(bytes, index + 217, extraInfo, 0, 64);	
		}
		if (bytes.length >= 291)
		{
			System.arraycopy(bytes, index + 281, deviceType, 0, 10);	
		}
		
		if(bytes.length >= 302)
		{
			cloudBlinded = (int)bytes[index + 301] & 0xFF; 	
			Log.d("JswTest", "Cloud Blinded = " + cloudBlinded);
		}
		
		Log.d("JswTest", "Brightness=" + brightness);
		Log.d("JswTest", "FW Version=" + getFirmwareVersion());
		Log.d("JswTest", "SD Total=" + totalSize);
		Log.d("JswTest", "BatteryMode=" + batteryMode);
		Log.d("JswTest", "SD Free=" + freeSize);
		Log.d("JswTest", "Saving Time=" + savingTime);
		Log.d("JswTest", "Framerate=" + framerate);
		Log.d("JswTest", "Width=" + width);
		Log.d("JswTest", "Height=" + height);
		Log.d("JswTest", "Rec Cycle=" + recCycle);	
		Log.d("JswTest", "deviceType = " + getDeviceType());	
		Log.d("JswTest", "Record Mode = " + recordMode);			
		Log.d("JswTest", "total size = " + bytes.length);
	}

	@Override
	public String getModel()
	{
		return "OV788";
	}

	@Override
	public String getVendor()
	{
		return "OV";
	}

	@Override
	public long getTotalSize()
	{
		return totalSize;
	}

	@Override
	public long getFreeSize()
	{
		return freeSize;
	}

	public int getBrightness()
	{
		return brightness;
	}

	public int getBatteryMode()
	{
		return batteryMode;
	}

	/**
	 * Any nonzero byte from the record counts as enabled.
	 */
	public boolean isAudioEnabled()
	{
		return audioEnabled > 0;
	}

	public boolean isMotionDetectEnabled()
	{
		return motionDetectEnabled > 0;
	}

	public boolean isNightVisionEnabled()
	{
		return nightVisionEnabled > 0;
	}

	public boolean isRecordEnabled()
	{
		return recordEnabled > 0;
	}

	public int getSavingTime()
	{
		return savingTime;
	}

	String bytesToString(byte[] bytes)
	{
		String s = "";
		for (int i=0; i<bytes.length; i++)
		{
			if (i != 0)
				s += ".";
			s += (int)bytes[i];
		}
		return s;
	}
	
	@Override
	public String getFirmwareVersion()
	{
		return bytesToString(firmwareVersion);
	}

	/**
	 * Reads the version digits as one decimal number, most significant first: {1,2,0,3} gives
	 * ((1*10+2)*10+0)*10+3 = 1203.
	 */
	public int getFirmwareCode()
	{
		int code = 0;
		for (int i=0; i<firmwareVersion.length; i++)
			code = firmwareVersion[i] + code * 10;
		return code;
	}
	
	public String getHardwareVersion()
	{
		return bytesToString(hardwareVersion);
	}
	
	/**
	 * Counts bytes up to the first zero, or all 32 if there is none. It then decodes the array
	 * with the platform default charset and keeps that many characters; getExtraInfo and
	 * getDeviceType work the same way.
	 */
	public String getDeviceName2()
	{
		if (deviceName2 == null)
			return "";
		int index = 0;
		while (index < deviceName2.length && deviceName2[index] != 0)
			index++;
		return new String(deviceName2).substring(0, index);
	}
	
	public String getExtraInfo()
	{
		if (extraInfo == null)
			return "";
		int index = 0;
		while (index < extraInfo.length && extraInfo[index] != 0)
			index++;
		return new String(extraInfo).substring(0, index);
	} 
	
	public String getDeviceType()
	{
		if (deviceType == null)
			return "";
		int index = 0;
		while (index < deviceType.length && deviceType[index] != 0)
			index++;
		return new String(deviceType).substring(0, index);
	} 

	public int getFramerate()
	{
		return framerate;
	}
	
	/**
	 * Width 640 maps to 0; every other width, including 0 before any parse, maps to 1.
	 */
	public int getResolutionType()
	{
		if(width == 640)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}
	
	public int getRecCycle()
	{
		return recCycle;
	}
	
	public int getStreamType()
	{
		return streamType;
	}

	public int getRecordMode()
	{
		return recordMode;
	}

}
