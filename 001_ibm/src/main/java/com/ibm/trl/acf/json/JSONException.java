package com.ibm.trl.acf.json;

/**
 * Thrown by JSONSanitizer for text that is not JSON.
 */
public class JSONException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
