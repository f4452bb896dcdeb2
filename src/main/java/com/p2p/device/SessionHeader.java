package com.p2p.device;

/**
 * Only id and sequence come from the buffer. The pad and flag fields stay zero.
 */
public class SessionHeader {
	int sessionId; 
	int sessionSeq;
	byte sessionPad[];
	int padding; 
	byte reservedFlag;
	public SessionHeader(byte []buf)
	{
		sessionId = 0;
		sessionSeq = 0;
		sessionPad = new byte[8];
		padding = 0;
		reservedFlag = 0;
		// Id is read from bytes 0-3 and sequence from bytes 4-7.
		sessionId= ByteUtils.readInt(buf, 0);
		sessionSeq = ByteUtils.readInt(buf, 4);
	}
	public int getSessionId() {
		return sessionId;
	}
	public int getSessionSeq() {
		return sessionSeq;
	}
}
