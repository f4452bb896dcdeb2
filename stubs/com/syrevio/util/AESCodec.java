// Stand-in for the vendor's native AES codec (com.syrevio.util.AESCodec, a JNI library not available here),
// done with javax.crypto: AES in ECB mode without padding, the key zero-padded (or cut) to bits/8 bytes.
// Returns the number of bytes written to out, or -1.
package com.syrevio.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCodec
{
	public static int AES_Init() {
		return 0;
	}

	public static int AES_Deinit() {
		return 0;
	}

	public static int AES_Encrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		return crypt(Cipher.ENCRYPT_MODE, bits, in, inLen, key, keyLen, out);
	}

	public static int AES_Decrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		return crypt(Cipher.DECRYPT_MODE, bits, in, inLen, key, keyLen, out);
	}

	private static int crypt(int mode, int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
		if (inLen <= 0 || inLen % 16 != 0)
			return -1;
		try {
			byte[] k = new byte[bits / 8];
			System.arraycopy(key, 0, k, 0, Math.min(keyLen, k.length));
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(k, "AES"));
			return cipher.doFinal(in, 0, inLen, out, 0);
		} catch (Exception e) {
			return -1;
		}
	}
}
