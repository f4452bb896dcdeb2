// Stand-in for the vendor P2P library's stream type codes (top byte of each packet's length word).
package com.p2p.pppp_api;

public enum VelvaLiaSteamIOTypeEnum
{
	SIO_TYPE_AUTH(1), SIO_TYPE_VIDEO(2), SIO_TYPE_AUDIO(3), SIO_TYPE_IOCTRL(4);

	private final int type;

	VelvaLiaSteamIOTypeEnum(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public static VelvaLiaSteamIOTypeEnum getInstance(int type) {
		for (VelvaLiaSteamIOTypeEnum e : values())
			if (e.type == type)
				return e;
		return null;
	}
}
