/*
 * Reads one little-endian 32-bit count from the second 4-byte word after pos. A null or
 * under-8-byte buffer resets the count to 0.
 */
package com.p2p.device;

public class Counter {
	int count;

	public Counter() {
		count = 0;
	}

	public void parse(byte b[], int pos) {
		if ((b == null) || (b.length < 8))
			reset();
		else {
			pos += 4;
			count = (b[pos + 3] & 255) << 24 | (b[pos + 2] & 255) << 16 | (b[pos + 1] & 255) << 8 | b[pos + 0] & 255;
		}
	}

	private void reset() {
		count = 0;
	}

	public int getValue() {
		return count;
	}
}
