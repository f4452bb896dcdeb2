// Stand-in for the vendor's native IMA-ADPCM talk encoder (a JNI library not available here): the published
// IMA ADPCM algorithm of AdpcmCodec, 16-bit little-endian PCM in, two samples a byte (low nibble first) out.
package com.syrevio.util;

public class ImaAdpcmCodec
{
	public static void initEncoder() {
		AdpcmCodec.resetEncoder(0, 0);
	}

	public static void deinitEncoder() {
	}

	// result[0]: ADPCM bytes written to out, result[1]: PCM bytes left unencoded (always 0: an odd last sample
	// is padded with silence)
	public static void encode(byte[] pcm, int len, byte[] out, int[] result) {
		int samples = len / 2;
		for (int i = 0; i < samples; i += 2) {
			int lo = AdpcmCodec.compress(AdpcmCodec.encoder, (short) ((pcm[i * 2] & 0xff) | (pcm[i * 2 + 1] << 8)));
			int hi = i + 1 < samples ? AdpcmCodec.compress(AdpcmCodec.encoder, (short) ((pcm[i * 2 + 2] & 0xff) | (pcm[i * 2 + 3] << 8))) : 0;
			out[i / 2] = (byte) (lo | hi << 4);
		}
		result[0] = (samples + 1) / 2;
		result[1] = 0;
	}
}
