package com.lorsatec.utility;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	private Key key;
	private IvParameterSpec iv;
	private final static IvParameterSpec zeroIv = new IvParameterSpec(
			new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });
	private Cipher cipher;

	public AesCipher(String keyString, int keyLength, String iv) {
		if (keyLength == 256) {
			this.key = new SecretKeySpec(
					AesCipher.hashString("SHA-256", keyString), "AES");
		} else {
			this.key = new SecretKeySpec(AesCipher.hashString("MD5", keyString),
					"AES");
		}
		if (iv != null) {
			this.iv = new IvParameterSpec(AesCipher.hashString("MD5", iv));
		} else {
			this.iv = zeroIv;
		}
		initCipher();
	}
	// ---------------------------------------------------------------------------------------------------------------------------
	/**
	 * Hashes the UTF-8 bytes of a String with MD5 (16 byte) or SHA-256 (32 byte)
	 * 
	 * @param algorithm
	 *            The hash algorith, either "MD5" or "SHA-256"
	 * @param value
	 *            The String which has to get hashed
	 * @return Bytearray which contains the hash
	 */
	private static byte[] hashString(String algorithm, String value) {
		try {
			return AesCipher.hashBytes(algorithm, value.getBytes("UTF-8"));
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Hashes the Bytearray using the given algorithm
	 * 
	 * @param algorithm
	 *            The hash algorithm (MD5, SHA-256)
	 * @param value
	 *            The value which has to get hashed
	 * @return A hash value for the given hash in a byteaaray
	 */
	private static byte[] hashBytes(String algorithm, byte[] value) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(value);
			return md.digest();
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Initialises the Cipher for the instance
	 */
	private void initCipher() {
		try {
			this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Decrypts an Bytearray with AES by using the precalculated n-Byte Key with
	 * the configured IV
	 * 
	 * @param byteArray
	 *            The Bytearray which has to get decrypted
	 * @return The decrypted information as String
	 */
	public String decryptBytes(byte[] byteArray) {
		try {
			this.cipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);
			byte[] decrypted = this.cipher.doFinal(byteArray);
			return new String(decrypted, "UTF-8");
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * First encodes the text with utf-8, and then calls
	 * encryptToBase64(byteArray)
	 * 
	 * @param plainText
	 *            the String representation of the plaintext
	 * @return A Base64 String, which has got AES encrypted
	 */
	public String encrypt(String plainText) {
		try {
			return this.encryptToBase64(plainText.getBytes("UTF-8"));
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Encrypts the given Bytearray with AES using the precalculated n-Byte Key
	 * with the configured IV, then Base64-encodes it and replaces the padding
	 * 
	 * @param byteArray
	 *            A Bytearray which has to get encrypted
	 * @return A Base64-encoded and AES encrypted String
	 */
	public String encryptToBase64(byte[] byteArray) {
		try {
			this.cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
			byte[] encrypted = this.cipher.doFinal(byteArray);
			return addPadding(new String(Base64.getEncoder().encode(encrypted), "UTF-8"));
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Decrypts a Base64-, and AES-encoded String using the precalculated n-Byte
	 * AES-Key with the configured IV
	 * 
	 * @param base64String
	 *            The Base64-, and AES-encoded String
	 * @return The decrypted information as a String
	 */
	public String decrypt(String base64String) {
		try {
			return this.decryptBytes(Base64.getDecoder().decode(this.removePadding(base64String)));
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	// Replaces trailing '=' with a single digit character holding their count
	public String addPadding(String str) {
		String new_str = null;
		try {
			String dest_str = "=";
			byte[] o_b_array = str.getBytes("UTF-8");
			int trimPos = o_b_array.length;
			while (trimPos > 0 && o_b_array[trimPos - 1] == dest_str.charAt(0)) {
				trimPos--;
			}
			byte[] new_b_array = new byte[trimPos + 1];
			System.arraycopy(o_b_array, 0, new_b_array, 0, trimPos);
			new_b_array[new_b_array.length - 1] = (byte) (48 + (o_b_array.length - new_b_array.length + 1));
			new_str = new String(new_b_array, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new_str;
	}

	// Restores the trailing '=' from the count held in the last character
	public String removePadding(String str) {
		String new_str = null;
		try {
			byte[] o_b_array = str.getBytes("UTF-8");
			int n_pad_length = o_b_array[o_b_array.length - 1] - 48;
			byte[] new_b_array = new byte[o_b_array.length - 1 + n_pad_length];

			Arrays.fill(new_b_array, (byte) 61);
			System.arraycopy(o_b_array, 0, new_b_array, 0, o_b_array.length - 1);
			new_str = new String(new_b_array, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new_str;
	}
}
