package com.p2p.device;

import java.util.Arrays;

public class RecordDeleteRequest
{
	/**
	 * Builds a 16-byte single-event remove: RemoveEventPacket's layout (camIndex at 0-3, listCount
	 * at 4, listPos at 5, the event time in GMT at 8-15) without the end time.
	 */
	public static byte []build(int camIndex, long time, byte listCount, int listPos) {
		return Arrays.copyOf(RemoveEventPacket.build(camIndex, time, time, listCount, (byte) listPos), 16);
	}
}
