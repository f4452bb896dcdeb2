// Stand-in for the vendor's native H.264 decoder (com.syrevio.util.H264Codec, a JNI library not available here):
// hands the Annex-B frame on to jcodec's H264Decoder and converts the picture to RGB565 (little-endian 16-bit
// pixels, as Bitmap.copyPixelsFromBuffer reads them for Bitmap.Config.RGB_565).
package com.syrevio.util;

import java.nio.ByteBuffer;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class H264Codec
{
	private static org.jcodec.codecs.h264.H264Decoder decoder;
	private static byte[][] planes;

	public static synchronized int InitCodec(byte type) {
		decoder = new org.jcodec.codecs.h264.H264Decoder();
		if (planes == null)
			planes = Picture.create(1920, 1088, ColorSpace.YUV420).getData();
		return 0;
	}

	public static synchronized int UninitCodec() {
		decoder = null;
		return 0;
	}

	// Decodes len bytes of in. Returns the bytes used (or -1); info[0] = 1 when a picture was written to out,
	// info[2] / info[3] = its width / height.
	public static synchronized int H264Decode(byte[] out, byte[] in, int len, int[] info) {
		if (decoder == null)
			return -1;
		info[0] = 0;
		Picture pic;
		try {
			pic = decoder.decodeFrame(ByteBuffer.wrap(in, 0, len), planes);
		} catch (RuntimeException e) {
			return len;
		}
		if (pic == null || pic.getWidth() * pic.getHeight() * 2 > out.length)
			return len;
		int w = pic.getWidth(), h = pic.getHeight();
		byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
		int ys = pic.getPlaneWidth(0), cs = pic.getPlaneWidth(1);
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int l = y[row * ys + col] + 128;
				int cb = u[(row / 2) * cs + col / 2], cr = v[(row / 2) * cs + col / 2];
				int r = clip(l + (1436 * cr >> 10)), g = clip(l - (352 * cb + 731 * cr >> 10)), b = clip(l + (1815 * cb >> 10));
				int px = (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
				out[(row * w + col) * 2] = (byte) px;
				out[(row * w + col) * 2 + 1] = (byte) (px >> 8);
			}
		}
		info[0] = 1;
		info[2] = w;
		info[3] = h;
		return len;
	}

	private static int clip(int c) {
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}
}
