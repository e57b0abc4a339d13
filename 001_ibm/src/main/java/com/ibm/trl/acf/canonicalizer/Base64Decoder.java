package com.ibm.trl.acf.canonicalizer;

import java.io.UnsupportedEncodingException;

/**
 * Base64 decodes the designated text.
 * 
 * 
 */
public class Base64Decoder implements Decoder {

	private String code;
	private String contentType;

	/**
	 * @param code - input user string to be Base64 decoded
	 * @param contentType - the content type of the document
	 */
	public Base64Decoder(String code, String contentType) {
		this.code = code;
		this.contentType = contentType;
	}

	/**
	 * Uses the Base64 decoding.
	 * 
	 * @return Base64 decoded string.
	 */
	public String decode() {
		String output = null;
		try {
			// The whole string is decoded. If the JVM does not know contentType, the trace is
			// printed and null is returned, and C14NFilter then keeps the original value.
			output = new String(Base64Table.decode(code, 0, code.length()),
					contentType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return output;
	}
}
