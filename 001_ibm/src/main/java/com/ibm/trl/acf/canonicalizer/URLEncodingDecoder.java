package com.ibm.trl.acf.canonicalizer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * URL Encoding decodes the designated text.
 * 
 * 
 */
public class URLEncodingDecoder implements Decoder {

	private String code;
	private String contentType;

	/**
	 * @param code - input user string to be URL Encoding decoded
	 * @param contentType - the content type of the document
	 */
	public URLEncodingDecoder(String code, String contentType) {
		this.code = code;
		this.contentType = contentType;
	}

	/**
	 * Uses the URL Encoding decoding.
	 * 
	 * @return URL Encoding decoded string.
	 */
	public String decode() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int length = code.length();
		for (int i = 0; i < length; i++) {
			char current = code.charAt(i);
			switch (current) {
			// '+' stands for a space, as in form encoding.
			case '+':
				os.write((byte) ' ');
				break;
			case '%':
				// Two characters must follow '%'. If fewer do, control falls through to default
				// and '%' is written literally.
				if (i + 2 < length) {
					char char1 = code.charAt(i + 1);
					if (!checkChar(char1)){
						os.write(current);
						break;
					}
					char char2 = code.charAt(i + 2);
					if (!checkChar(char2)) {
						os.write(current);
						break;
					}
					// The two hex digits form one byte, so "%41" gives 16*4+1 = 65, which is 'A'.
					os.write(16
							* (Character.digit(char1, 16))
							+ (Character.digit(char2, 16)));
					i += 2;
					break;
				}
			default:
				os.write((byte) current);
			}
		}
		String output = null;
		try {
			// An unknown or illegal charset name yields null.
			output = new String(os.toByteArray(), contentType);
		} catch (UnsupportedEncodingException e) {
		} catch (IllegalArgumentException e) {
		}
		return output;
	}

	private boolean checkChar(char c) {
		if (Pattern.matches("[a-fA-F0-9]", Character.toString(c)))
			return true;
		return false;
	}
}
