/*
 * Concrete checked FeedException subtype; its constructors forward message and cause unchanged, so
 * catch blocks can tell it apart from the others.
 */
package com.ibm.openactivities.atom.exception;

public class ParsingInternalException extends FeedException {

	private static final long serialVersionUID = 1L;

	public ParsingInternalException() {
		super();
	}

	public ParsingInternalException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParsingInternalException(String message) {
		super(message);
	}

	public ParsingInternalException(Throwable cause) {
		super(cause);
	}

}
