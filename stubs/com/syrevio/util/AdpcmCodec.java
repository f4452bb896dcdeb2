// Stand-in for the vendor's native ADPCM codec (a JNI library not available here): the published IMA/DVI ADPCM
// algorithm, 4 bits a sample, two samples a byte (low nibble first), 16-bit little-endian PCM.
// The encoder state here is also the one ImaAdpcmCodec encodes with.
package com.syrevio.util;

public class AdpcmCodec
{
	static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
	static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
			50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
			408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
			2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
			12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	// {predicted sample, step index}
	static final int[] encoder = new int[2];
	static final int[] decoder = new int[2];

	public static void resetEncoder(int sample, int index) {
		encoder[0] = sample;
		encoder[1] = Math.max(0, Math.min(88, index));
	}

	public static void resetDecoder(int sample, int index) {
		decoder[0] = sample;
		decoder[1] = Math.max(0, Math.min(88, index));
	}

	// len ADPCM bytes from in -> len * 4 PCM bytes into out
	public static int decode(byte[] in, int len, byte[] out) {
		for (int i = 0; i < len * 2; i++) {
			int sample = expand(decoder, (in[i / 2] >> ((i & 1) * 4)) & 15);
			out[i * 2] = (byte) sample;
			out[i * 2 + 1] = (byte) (sample >> 8);
		}
		return len * 4;
	}

	static int expand(int[] state, int nibble) {
		int step = STEP_TABLE[state[1]];
		int diff = step >> 3;
		if ((nibble & 4) != 0) diff += step;
		if ((nibble & 2) != 0) diff += step >> 1;
		if ((nibble & 1) != 0) diff += step >> 2;
		state[0] = Math.max(-32768, Math.min(32767, (nibble & 8) != 0 ? state[0] - diff : state[0] + diff));
		state[1] = Math.max(0, Math.min(88, state[1] + INDEX_TABLE[nibble]));
		return state[0];
	}

	static int compress(int[] state, int sample) {
		int step = STEP_TABLE[state[1]];
		int diff = sample - state[0];
		int nibble = 0;
		if (diff < 0) {
			nibble = 8;
			diff = -diff;
		}
		if (diff >= step) { nibble |= 4; diff -= step; }
		if (diff >= step >> 1) { nibble |= 2; diff -= step >> 1; }
		if (diff >= step >> 2) nibble |= 1;
		expand(state, nibble);
		return nibble;
	}
}
