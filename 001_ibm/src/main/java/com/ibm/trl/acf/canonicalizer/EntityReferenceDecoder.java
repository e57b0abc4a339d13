package com.ibm.trl.acf.canonicalizer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Entity Reference decodes the designated text.
 * 
 * 
 */
public class EntityReferenceDecoder implements Decoder {

	private String code;
	private String contentType;

	/**
	 * @param code -
	 *            input user string to be entity decoded.
	 * @param contentType -
	 *            the content type of the document.
	 */
	public EntityReferenceDecoder(String code, String contentType) {
		this.code = code;
		this.contentType = contentType;
	}

	/**
	 * Uses the Entity Reference decoding.
	 * 
	 * @return Entity Reference decoded string.
	 */
	public String decode() {
		// Each char and each parsed number is written as its low byte only. All bytes are then
		// decoded together with contentType, so "&#195;&#169;" in UTF-8 gives "é".
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int length = code.length();
		for (int i = 0; i < length; i++) {
			char current = code.charAt(i);
			if (i + 2 < length && current == '&' && code.charAt(i + 1) == '#') {
				int start = i + 2;
				Integer value = null;
				int next = i;
				// A leading '0' reads exactly seven decimal digits, with no ';' needed. For
				// example, "&#0000065" gives 'A', and a following ';' stays as text.
				if (code.charAt(start) == '0' && start + 6 < length) {
					value = parseNumber(code.substring(start, start + 7), 10);
					next = start + 6;
				}
				if (value == null) {
					// An 'x' reads exactly two hex digits, so "&#x41" gives 'A'.
					if (code.charAt(start) == 'x' && start + 2 < length){
						value = parseNumber(code.substring(start + 1, start + 3), 16);
						next = start + 2;
					} else {
						// Otherwise the digits run up to the next ';', and that ';' is consumed.
						// If parsing fails, '&' is written as is and scanning resumes at '#'.
						int end = code.indexOf(';', start);
						if (end > start) {
							value = parseNumber(code.substring(start, end), 10);
							next = end;
						}
					}
				}
				if (value != null) {
					os.write((byte) value.intValue());
					// The loop increment then moves past the last character consumed.
					i = next;
				} else
					os.write((byte) current);
			} else
				os.write((byte) current);
		}
		String output = null;
		try {
			output = new String(os.toByteArray(), contentType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return output;
	}

	private static Integer parseNumber(String text, int radix) {
		try {
			return Integer.valueOf(Integer.parseInt(text, radix));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
