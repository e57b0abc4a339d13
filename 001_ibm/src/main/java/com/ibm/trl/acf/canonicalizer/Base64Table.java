package com.ibm.trl.acf.canonicalizer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The Base64 alphabet and its decoding table.
 */
public class Base64Table {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** The 6-bit value of each character, or -1 for a character outside the alphabet. */
	private static final int[] VALUES = new int[128];

	static {
		Arrays.fill(VALUES, -1);
		for (int i = 0; i < ALPHABET.length(); i++) {
			VALUES[ALPHABET.charAt(i)] = i;
		}
	}

	/**
	 * Decodes length characters of code from offset. Characters outside the alphabet, such as line
	 * breaks, are skipped, and decoding stops at the first '='; a last group of one character
	 * gives no byte.
	 */
	public static byte[] decode(String code, int offset, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(length * 3 / 4);
		int bits = 0;
		int count = 0;
		for (int i = offset; i < offset + length; i++) {
			char c = code.charAt(i);
			if (c == '=') {
				break;
			}
			int value = c < 128 ? VALUES[c] : -1;
			if (value < 0) {
				continue;
			}
			bits = (bits << 6) | value;
			count++;
			if (count == 4) {
				out.write(bits >> 16);
				out.write(bits >> 8);
				out.write(bits);
				bits = 0;
				count = 0;
			}
		}
		if (count == 2) {
			out.write(bits >> 4);
		} else if (count == 3) {
			out.write(bits >> 10);
			out.write(bits >> 2);
		}
		return out.toByteArray();
	}
}
