package com.ibm.openactivities.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests written as text: two upper-case hex digits a byte.
 */
public class TextMessageDigest {

	private final MessageDigest _digest;

	/**
	 * @param algorithm
	 *            a digest algorithm of the JDK, such as MD5
	 * @throws IllegalArgumentException
	 *             when the JDK has no such algorithm
	 */
	public TextMessageDigest(String algorithm) {
		try {
			_digest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(algorithm, e);
		}
	}

	public synchronized String compute(byte[] data) {
		return stringify(_digest.digest(data));
	}

	public static String stringify(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
		}
		return sb.toString();
	}
}
