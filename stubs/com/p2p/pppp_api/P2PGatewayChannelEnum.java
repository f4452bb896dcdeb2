// Stand-in for the vendor P2P library's gateway channel numbers.
package com.p2p.pppp_api;

public enum P2PGatewayChannelEnum
{
	IOCTRL(0);

	private final byte type;

	P2PGatewayChannelEnum(int type) {
		this.type = (byte) type;
	}

	public byte getType() {
		return type;
	}
}
