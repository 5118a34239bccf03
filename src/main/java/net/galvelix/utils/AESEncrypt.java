/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding, keyed by the UTF-8
 * bytes of a string, and makes random 16-character session keys for it.
 */
package net.galvelix.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/ECB/PKCS5Padding with a 16-character session key (its UTF-8 bytes).
 */
public class AESEncrypt {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A new random 16-character session key of letters and digits. */
	public static String genKey() {
		StringBuilder sb = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			// Each of the 16 picks is uniform over the 62 letters and digits; being ASCII, they
			// encode to exactly 16 bytes, an AES-128 key.
			sb.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
		}
		return sb.toString();
	}

	public static byte[] encrypt(byte[] data, String key) {
		try {
			return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			// A key of the wrong byte length or a null key ends here and is rethrown unchecked,
			// whereas decrypt only logs such a failure.
			throw new IllegalArgumentException("AES encrypt failed: " + e.getMessage(), e);
		}
	}

	/** A missing or wrong key gives an empty array. */
	public static byte[] decrypt(byte[] data, String key) {
		try {
			return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			Log.err("AES decrypt failed: " + e.getMessage());
			return new byte[0];
		}
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		// A new Cipher is made on each call, so no Cipher instance is shared between callers.
		Cipher c = Cipher.getInstance(TRANSFORMATION);
		c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return c;
	}
}
