/*
 * Builds 24-byte request bodies for record playback and record queries. The camera index goes in
 * bytes 0-3, an 8-byte date-time from DateTimeRecord.encodeWithWeekday goes in bytes 12-19, and
 * command-specific bytes follow.
 */
package com.p2p.device;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class RecordPacket {

	public static byte[] buildPlayCmd(int camIndex, int backward, int playCmd, long time) {
		// Time fields are taken in GMT here, while buildQueryCmd uses the default time zone, so
		// the same millisecond value can encode a different hour.
		Calendar hrtc = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		hrtc.setTimeInMillis(time);
		byte []buf = new byte[24];
		Arrays.fill(buf, (byte) 0);
		System.arraycopy(ByteUtils.intToBytes(camIndex), 0, buf, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(playCmd), 0, buf, 4, 4);
		// Calendar months count from 0, hence the +1. DAY_OF_WEEK runs from 1 (Sunday) to 7.
		System.arraycopy(DateTimeRecord.encodeWithWeekday(
				hrtc.get(Calendar.YEAR),
				(int) (hrtc.get(Calendar.MONTH) + 1),
				hrtc.get(Calendar.DAY_OF_MONTH),
				hrtc.get(Calendar.DAY_OF_WEEK),
				hrtc.get(Calendar.HOUR_OF_DAY),
				hrtc.get(Calendar.MINUTE),
				hrtc.get(Calendar.SECOND)), 0, buf, 12, 8);
		// Byte 20 is fixed at 1 and byte 21 takes the low byte of backward. Bytes 8-11 stay zero.
		buf[20] = 1;
		buf[21] = (byte) backward;
		System.out.println("Ex_IOCTRLPlayRecord, playCmd=" + playCmd + ", camIndex:" + camIndex + ", DayTime_t:" + hrtc.get(Calendar.YEAR) + "/" + (hrtc.get(Calendar.MONTH) + 1) + "/" + hrtc.get(Calendar.DAY_OF_MONTH) + " " + hrtc.get(Calendar.HOUR_OF_DAY) + ":" + hrtc.get(Calendar.MINUTE) + ":" + hrtc.get(Calendar.SECOND) + ") ");
		return buf;

	}

	public static byte[] buildQueryCmd(int camIndex, long time, int zone, int event) {
		Calendar hrtc = Calendar.getInstance(); 
		hrtc.setTimeInMillis(time);

		byte []buf = new byte[24];
		Arrays.fill(buf, (byte) 0);
		System.arraycopy(ByteUtils.intToBytes(camIndex), 0, buf, 0, 4);

		// Bytes 4-8 stay zero here, unlike the playback command, which puts playCmd in bytes 4-7.
		buf[9] = 0x01;
		buf[10] = 0x01;
		buf[11] = 0x00;

		System.arraycopy(DateTimeRecord.encodeWithWeekday(
				hrtc.get(Calendar.YEAR),
				(int) (hrtc.get(Calendar.MONTH) + 1),
				hrtc.get(Calendar.DAY_OF_MONTH),
				hrtc.get(Calendar.DAY_OF_WEEK),
				hrtc.get(Calendar.HOUR_OF_DAY),
				hrtc.get(Calendar.MINUTE),
				hrtc.get(Calendar.SECOND)), 0, buf, 12, 8);

		buf[20] = (byte) zone;
		buf[21] = 0x00;
		buf[22] = (byte) event;
		buf[23] = 0x00;
		return buf;
	}
}
