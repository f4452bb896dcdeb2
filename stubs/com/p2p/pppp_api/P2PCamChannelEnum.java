// Stand-in for the vendor P2P library's camera channel numbers (0 = commands).
package com.p2p.pppp_api;

public enum P2PCamChannelEnum
{
	IOCTRL(0);

	private final byte type;

	P2PCamChannelEnum(int type) {
		this.type = (byte) type;
	}

	public byte getType() {
		return type;
	}
}
