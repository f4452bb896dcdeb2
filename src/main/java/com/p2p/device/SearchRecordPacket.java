package com.p2p.device;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds a 24-byte record-search request. The camera index goes in bytes 0-3, stream and stream
 * count in bytes 4 and 5, and a constant 1 in byte 6. The start and end date-times from
 * DateTimeRecord.encodeWithWeekday go in bytes 8-15 and 16-23. Both times are split into fields in
 * GMT and printed.
 */
public class SearchRecordPacket
{
	public static byte []build(int camIndex, long start, long end, byte stream, byte stream_count) {
		Calendar hrtc = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		Calendar htc = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		hrtc.setTimeInMillis(start);
		htc.setTimeInMillis(end);
		System.out.println("search " + camIndex + " from " + hrtc.get(Calendar.YEAR) + "/" + (hrtc.get(Calendar.MONTH) + 1) + "/" + hrtc.get(Calendar.DAY_OF_MONTH) + " " + hrtc.get(Calendar.HOUR_OF_DAY) + ":" + hrtc.get(Calendar.MINUTE) + ":" + hrtc.get(Calendar.SECOND));
		System.out.println("       to   " + htc.get(Calendar.YEAR) + "/" + (htc.get(Calendar.MONTH) + 1) + "/" + htc.get(Calendar.DAY_OF_MONTH) + " " + htc.get(Calendar.HOUR_OF_DAY) + ":" + htc.get(Calendar.MINUTE) + ":" + htc.get(Calendar.SECOND));
		byte []buf = new byte[24];
		Arrays.fill(buf, (byte) 0);
		System.arraycopy(ByteUtils.intToBytes(camIndex), 0, buf, 0, 4);
		buf[4] =stream;
		buf[5] = stream_count;		
		// Byte 6 is always 1 and byte 7 stays zero.
		buf[6] = 1;

		// start and end are encoded as given, with no ordering check between them.
		byte day[] = DateTimeRecord.encodeWithWeekday(
				hrtc.get(Calendar.YEAR),
				(int) (hrtc.get(Calendar.MONTH) + 1),
				hrtc.get(Calendar.DAY_OF_MONTH),
				hrtc.get(Calendar.DAY_OF_WEEK),
				hrtc.get(Calendar.HOUR_OF_DAY),
				hrtc.get(Calendar.MINUTE),
				hrtc.get(Calendar.SECOND));

		System.arraycopy(day, 0, buf, 8, 8);

		day = DateTimeRecord.encodeWithWeekday(
				htc.get(Calendar.YEAR),
				(int) (htc.get(Calendar.MONTH) + 1),
				htc.get(Calendar.DAY_OF_MONTH),
				htc.get(Calendar.DAY_OF_WEEK),
				htc.get(Calendar.HOUR_OF_DAY),
				htc.get(Calendar.MINUTE),
				htc.get(Calendar.SECOND));

		System.arraycopy(day, 0, buf, 16, 8);		

		return buf;
	}
}
