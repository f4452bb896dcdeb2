// Stand-in for the vendor P2P library's auth packet types (1 challenge, 2 answer, 3 accepted, 4 refused).
package com.p2p.pppp_api;

public enum VelvaLiaAuthTypeEnum
{
	AUTH_TYPE_REQ(1), AUTH_TYPE_OK(3), AUTH_TYPE_FAILED(4);

	private final int type;

	VelvaLiaAuthTypeEnum(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
