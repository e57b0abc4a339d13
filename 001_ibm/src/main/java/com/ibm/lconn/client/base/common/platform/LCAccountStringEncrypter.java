package com.ibm.lconn.client.base.common.platform;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encrypts account strings (passwords) that are kept in memory, with an AES key made for this
 * process, so that the plain text is not held in the client's fields.
 */
public class LCAccountStringEncrypter {

	private static SecretKey key;

	/** @return the Base64 form of the encrypted UTF-8 bytes; null for null */
	public static String encrypt(String text) throws UnsupportedEncodingException {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES"); //$NON-NLS-1$
			cipher.init(Cipher.ENCRYPT_MODE, key());
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8"))); //$NON-NLS-1$
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized SecretKey key() throws GeneralSecurityException {
		if (key == null) {
			KeyGenerator generator = KeyGenerator.getInstance("AES"); //$NON-NLS-1$
			generator.init(128);
			key = generator.generateKey();
		}
		return key;
	}
}
