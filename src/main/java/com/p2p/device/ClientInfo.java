package com.p2p.device;

public class ClientInfo {
	int id;
	int offset;
	int flags;

	public ClientInfo() {
		// Id defaults to 1, and reset() restores that value.
		id = 1;
		offset = 0;
		flags = 0;
	}

	private void reset() {
		id = 1;
		offset = 0;
		flags = 0;
	}

	/**
	 * Reads three little-endian ints at pos, pos+4 and pos+8. The check still requires 16 bytes.
	 */
	public void parse(byte b[], int pos) {
		if ((b == null) || (b.length < 16))
			reset();
		else {
			id = (b[pos + 3] & 255) << 24 | (b[pos + 2] & 255) << 16
					| (b[pos + 1] & 255) << 8 | b[pos + 0] & 255;
			pos += 4;
			offset = (b[pos + 3] & 255) << 24 | (b[pos + 2] & 255) << 16
					| (b[pos + 1] & 255) << 8 | b[pos + 0] & 255;
			pos += 4;
			flags = (b[pos + 3] & 255) << 24 | (b[pos + 2] & 255) << 16
					| (b[pos + 1] & 255) << 8 | b[pos + 0] & 255;
		}
	}

	public int getId() {
		return id;
	}

	public int getOffset() {
		return offset;
	}

	public int getFlags() {
		return flags;
	}
}
