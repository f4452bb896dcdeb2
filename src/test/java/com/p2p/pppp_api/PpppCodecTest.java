package com.p2p.pppp_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.p2p.standin.StandInCamera;
import com.syrevio.util.AESCodec;
import com.syrevio.util.AdpcmCodec;
import com.syrevio.util.H264Codec;
import com.syrevio.util.ImaAdpcmCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;

// The PPPP return codes as CameraClient's read loops rely on them, and the codec stand-ins' round trips.
public class PpppCodecTest
{
	@Test
	public void readCodesAgainstStandInCamera() throws Exception {
		StandInCamera cam = StandInCamera.start("TEST-000001-ABCDE", "123456", "GMAPP3", 0, 0);
		System.setProperty("pppp.devices", cam.devicesEntry() + ";TEST-000002-ABCDE=127.0.0.1:1");
		PPPP_APIs.PPPP_Initialize(new byte[0]);
		assertEquals(-4, PPPP_APIs.PPPP_Connect("TEST-999999-ZZZZZ", (byte) 1, 0));
		assertEquals(-6, PPPP_APIs.PPPP_Connect("TEST-000002-ABCDE", (byte) 1, 0));
		int h = PPPP_APIs.PPPP_Connect("TEST-000001-ABCDE", (byte) 1, 0);
		assertTrue(h >= 0);
		assertEquals(0, PPPP_APIs.PPPP_Check(h, new st_PPPP_Session()));

		// the camera opens with its auth challenge: 4-byte length/type word, then 32 bytes
		byte[] buf = new byte[64];
		int[] size = { 4 };
		assertEquals(0, PPPP_APIs.PPPP_Read(h, (byte) 0, buf, size, 2000));
		assertEquals(1, buf[3]);
		assertEquals(32, buf[0]);
		size[0] = 40; // more than is there: timeout with the partial size
		assertEquals(-3, PPPP_APIs.PPPP_Read(h, (byte) 0, buf, size, 300));
		assertEquals(32, size[0]);

		// closed locally while a read waits
		int[] result = new int[1];
		Thread reader = new Thread(() -> result[0] = PPPP_APIs.PPPP_Read(h, (byte) 0, new byte[4], new int[] { 4 }, 5000));
		reader.start();
		Thread.sleep(200);
		PPPP_APIs.PPPP_Close(h);
		reader.join();
		assertEquals(-14, result[0]);
		assertEquals(-11, PPPP_APIs.PPPP_Read(h, (byte) 0, buf, new int[] { 4 }, 100));

		// closed by the camera
		int h2 = PPPP_APIs.PPPP_Connect("TEST-000001-ABCDE", (byte) 1, 0);
		size[0] = 4;
		assertEquals(0, PPPP_APIs.PPPP_Read(h2, (byte) 0, buf, size, 2000));
		cam.stop();
		size[0] = 100;
		assertEquals(-12, PPPP_APIs.PPPP_Read(h2, (byte) 0, buf, size, 2000));
		PPPP_APIs.PPPP_Close(h2);
	}

	@Test
	public void aesRoundTripWithPasswordKey() {
		byte[] plain = "0123456789abcdef".getBytes();
		byte[] key = "123456".getBytes();
		byte[] enc = new byte[32], dec = new byte[32];
		assertEquals(16, AESCodec.AES_Encrypt(128, plain, 16, key, key.length, enc));
		assertFalse(Arrays.equals(plain, Arrays.copyOf(enc, 16)));
		assertEquals(16, AESCodec.AES_Decrypt(128, enc, 16, key, key.length, dec));
		assertArrayEquals(plain, Arrays.copyOf(dec, 16));
	}

	@Test
	public void adpcmRoundTripFollowsTheSignal() {
		byte[] pcm = new byte[640];
		for (int i = 0; i < 320; i++) {
			short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 400 / 8000));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		byte[] adpcm = new byte[160];
		int[] result = new int[2];
		ImaAdpcmCodec.initEncoder();
		ImaAdpcmCodec.encode(pcm, pcm.length, adpcm, result);
		assertEquals(160, result[0]);
		assertEquals(0, result[1]);
		byte[] out = new byte[640];
		AdpcmCodec.resetDecoder(0, 0);
		assertEquals(640, AdpcmCodec.decode(adpcm, 160, out));
		for (int i = 100; i < 320; i++) // after the step size has adapted
			assertEquals((short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8), (short) ((out[2 * i] & 0xff) | out[2 * i + 1] << 8), 800);
	}

	@Test
	public void h264DecodesToRgb565() {
		Picture pic = Picture.create(64, 48, ColorSpace.YUV420J);
		Arrays.fill(pic.getPlaneData(0), (byte) (76 - 128)); // pure red in full-range YUV
		Arrays.fill(pic.getPlaneData(1), (byte) (85 - 128));
		Arrays.fill(pic.getPlaneData(2), (byte) (255 - 128));
		ByteBuffer frame = H264Encoder.createH264Encoder().encodeIDRFrame(pic, ByteBuffer.allocate(20000));
		byte[] in = new byte[frame.remaining()];
		frame.get(in);
		byte[] out = new byte[64 * 48 * 2];
		int[] info = new int[4];
		assertTrue(H264Codec.InitCodec((byte) 1) >= 0);
		assertEquals(in.length, H264Codec.H264Decode(out, in, in.length, info));
		assertEquals(1, info[0]);
		assertEquals(64, info[2]);
		assertEquals(48, info[3]);
		int px = (out[1000] & 0xff) | (out[1001] & 0xff) << 8;
		assertTrue((px >> 11) > 28 && (px >> 5 & 63) < 8 && (px & 31) < 4);
		H264Codec.UninitCodec();
	}
}
