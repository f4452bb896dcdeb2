// Stand-in for the vendor P2P library's gateway command codes.
package com.p2p.pppp_api;

public enum P2PGatewayCmdEnum
{
	AUTH_INFO(1);

	private final byte type;

	P2PGatewayCmdEnum(int type) {
		this.type = (byte) type;
	}

	public byte getType() {
		return type;
	}
}
