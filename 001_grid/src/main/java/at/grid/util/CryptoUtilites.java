/*
 * Encrypts and decrypts strings with AES-CBC under one per-user key, producing Base64 text that
 * carries its own IV. Both public methods get the key through getKey. getKey loads the key from
 * the user preferences once, or creates and stores a 128-bit key if none is stored, and then
 * caches it in a static field for the rest of the session.
 */
package at.grid.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.prefs.Preferences;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of user data (e.g. stored passwords) as Base64 text. The key is generated at
 * random on first use and kept in the user's preferences, so only text encrypted by this user
 * account can be decrypted; no key is built into the program.
 */
public class CryptoUtilites {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String PREF_KEY = "aes.key";
	private static final int IV_LENGTH = 16;
	/**
	 * Cached after the first getKey call and shared by all threads through the synchronized
	 * getKey.
	 */
	private static SecretKey key;

	private CryptoUtilites() {
	}

	/** Encrypts the text; the result is Base64 of a random IV followed by the cipher text. */
	public static String encryptAes(String text) throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// A fresh random IV per call makes the same text encrypt differently each time; e.g. "abc"
		// gives 16 IV bytes plus one 16-byte padded block, 32 bytes or 44 Base64 characters.
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array());
	}

	/** Reverse of encryptAes; text not made by encryptAes with this user's key is rejected. */
	public static String decryptAes(String text) throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(text.trim());
		} catch (IllegalArgumentException ex) {
			// Mapped to BadPaddingException so callers deal only with the declared crypto
			// exceptions.
			throw new BadPaddingException("no encrypted text");
		}
		// At least one byte past the IV is needed; data of up to 16 bytes holds no cipher text.
		if (data.length <= IV_LENGTH) {
			throw new IllegalBlockSizeException("encrypted text too short");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static synchronized SecretKey getKey() throws NoSuchAlgorithmException {
		if (key != null) {
			return key;
		}
		Preferences prefs = null;
		try {
			prefs = Preferences.userNodeForPackage(CryptoUtilites.class);
			String stored = prefs.get(PREF_KEY, null);
			if (stored != null) {
				key = new SecretKeySpec(Base64.getDecoder().decode(stored), "AES");
				return key;
			}
		} catch (RuntimeException ex) {
			// A stored value that cannot be read, or preferences that cannot be used, lead to a
			// new key that is not written back, so the stored value stays as it was.
			prefs = null;
		}
		KeyGenerator gen = KeyGenerator.getInstance("AES");
		gen.init(128);
		key = gen.generateKey();
		if (prefs != null) {
			try {
				prefs.put(PREF_KEY, Base64.getEncoder().encodeToString(key.getEncoded()));
				prefs.flush();
			} catch (Exception ex) {
				// the key then lasts for this session only
			}
		}
		return key;
	}
}
