package com.p2p.device;

import java.util.Calendar;
import java.util.TimeZone;

public class RecordDeleteRequest
{
	/**
	 * Builds a 16-byte single-event remove: camIndex at 0-3, listCount at 4, listPos at 5 and the
	 * event time (GMT) at 8-15, the layout of RemoveEventPacket without the end time.
	 */
	public static byte []build(int camIndex, long time, byte listCount, int listPos) {
		Calendar hrtc = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		hrtc.setTimeInMillis(time);
		byte []buf = new byte[16];
		System.arraycopy(ByteUtils.intToBytes(camIndex), 0, buf, 0, 4);
		buf[4] = listCount;
		buf[5] = (byte) listPos;
		System.arraycopy(DateTimeRecord.encodeWithWeekday(
				hrtc.get(Calendar.YEAR),
				hrtc.get(Calendar.MONTH) + 1,
				hrtc.get(Calendar.DAY_OF_MONTH),
				hrtc.get(Calendar.DAY_OF_WEEK),
				hrtc.get(Calendar.HOUR_OF_DAY),
				hrtc.get(Calendar.MINUTE),
				hrtc.get(Calendar.SECOND)), 0, buf, 8, 8);
		return buf;
	}
}
