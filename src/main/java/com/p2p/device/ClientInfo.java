/*
 * Decodes a reply of three little-endian 32-bit integers into result, fileCount and dirCount.
 * parse restores the defaults (result 1, both counts 0) when the buffer is null or under 16 bytes.
 */
package com.p2p.device;

public class ClientInfo {
	int result;
	int fileCount;
	int dirCount;

	public ClientInfo() {
		// Result defaults to 1, and reset() restores that value.
		result = 1;
		fileCount = 0;
		dirCount = 0;
	}

	private void reset() {
		result = 1;
		fileCount = 0;
		dirCount = 0;
	}

	public void parse(byte b[], int pos) {
		if ((b == null) || (b.length < 16))
			reset();
		else {
			// Each value is assembled low byte first, so the bytes 01 00 00 00 give 1.
			result = (b[pos + 3] & 255) << 24 | (b[pos + 2] & 255) << 16
					| (b[pos + 1] & 255) << 8 | b[pos + 0] & 255;
			pos += 4;
			fileCount = (b[pos + 3] & 255) << 24 | (b[pos + 2] & 255) << 16
					| (b[pos + 1] & 255) << 8 | b[pos + 0] & 255;
			pos += 4;
			dirCount = (b[pos + 3] & 255) << 24 | (b[pos + 2] & 255) << 16
					| (b[pos + 1] & 255) << 8 | b[pos + 0] & 255;
		}
	}

	public int getResult() {
		return result;
	}

	public int getFileCount() {
		return fileCount;
	}

	public int getDirCount() {
		return dirCount;
	}
}
