/*
 * Wraps RSA with PKCS1 padding: an instance generates and holds a 1024-bit key pair, while
 * encryption takes any public key, such as one rebuilt from X.509 bytes by getPublicKey(byte[]).
 * Both directions go through doFinal, which turns provider failures into IllegalArgumentException.
 */
package net.galvelix.utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA-1024/ECB/PKCS1Padding. An instance holds the client's key pair.
 */
public class RSAEncrypt {
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private KeyPair keyPair;

	public void genKeyPair() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			// 1024 bits give a 128-byte modulus and PKCS1 padding takes 11 bytes, so one call
			// encrypts at most 117 bytes.
			g.initialize(1024);
			keyPair = g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			// Only reached if the platform has no RSA key pair generator.
			throw new IllegalStateException(e);
		}
	}

	public PublicKey getPublicKey() {
		// Null until genKeyPair has run.
		return keyPair == null ? null : keyPair.getPublic();
	}

	public PrivateKey getPrivateKey() {
		return keyPair == null ? null : keyPair.getPrivate();
	}

	/** Rebuilds a public key from its X.509 bytes (PublicKey.getEncoded()). */
	public static PublicKey getPublicKey(byte[] encoded) {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("bad RSA public key", e);
		}
	}

	public static byte[] encrypt(PublicKey key, byte[] data) {
		return doFinal(Cipher.ENCRYPT_MODE, key, data);
	}

	/**
	 * Uses the key passed in, not the held pair.
	 */
	public byte[] decrypt(PrivateKey key, byte[] data) {
		return doFinal(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] doFinal(int mode, java.security.Key key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			c.init(mode, key);
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("RSA failed: " + e.getMessage(), e);
		}
	}
}
