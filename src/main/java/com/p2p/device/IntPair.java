/*
 * Moves two ints to and from a 16-byte block, with the first int at bytes 0-3, the second at 4-7
 * and the rest zero.
 */
package com.p2p.device;

import java.util.Arrays;

public class IntPair {
	private int a;
	private int b;

	
	public IntPair() {
		a = 0;
		b = 0;
	}

	public IntPair(int a, int b) {
		this.a = a;
		this.b = b;
	}
	
	private void reset() {
		a = 0;
		b = 0;
	}
	
	public void parse(byte []buf, int pos) {			
		// The length test applies to the whole array, not to pos plus 16. A null or shorter buffer
		// sets both values to 0.
		if ((buf == null) || (buf.length < 16))
			reset();
		else
		{						
			this.a = ByteUtils.readInt(buf, pos + 0);
			this.b = ByteUtils.readInt(buf, pos + 4);
		}
	}
	
	public static byte[] zeroBytes() {
		byte []buf = new byte[16];
		Arrays.fill(buf, (byte) 0);
		return buf;
	}
	
	public byte[] toBytes() {
		byte []buf = new byte[16];
		Arrays.fill(buf, (byte) 0);
		System.arraycopy(ByteUtils.intToBytes(a), 0, buf, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(b), 0, buf, 4, 4);
		return buf;
	}

	public void set(int a, int b) {
		this.a = a;
		this.b = b;
	}

	public int getFirst() {
		return a;
	}

	public int getSecond() {
		return b;
	}
}
