/*
 * Concrete checked FeedException; each constructor passes its message and cause through unchanged,
 * adding only a distinct type to catch.
 */
package com.ibm.openactivities.atom.exception;

public class ParsingException extends FeedException {

	private static final long serialVersionUID = 1L;

	public ParsingException() {
		super();
	}

	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParsingException(String message) {
		super(message);
	}

	public ParsingException(Throwable cause) {
		super(cause);
	}

}
