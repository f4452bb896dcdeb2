package com.p2p.device;

/**
 * Only camIndex and eventType come from the buffer. The pad and flag fields stay zero.
 */
public class SessionHeader {
	int camIndex; 
	int eventType;
	byte sessionPad[];
	int padding; 
	byte reservedFlag;
	public SessionHeader(byte []buf)
	{
		camIndex = 0;
		eventType = 0;
		sessionPad = new byte[8];
		padding = 0;
		reservedFlag = 0;
		// camIndex is read from bytes 0-3 and eventType from bytes 4-7.
		camIndex= ByteUtils.readInt(buf, 0);
		eventType = ByteUtils.readInt(buf, 4);
	}
	public int getCamIndex() {
		return camIndex;
	}
	public int getEventType() {
		return eventType;
	}
}
