/*
 * Concrete checked FeedException subtype whose four constructors only forward message and cause,
 * giving callers a separate type to catch or rethrow.
 */
package com.ibm.openactivities.atom.exception;

public class UnacceptableContentException extends FeedException {

	private static final long serialVersionUID = 1L;

	public UnacceptableContentException() {
		super();
	}

	public UnacceptableContentException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnacceptableContentException(String message) {
		super(message);
	}

	public UnacceptableContentException(Throwable cause) {
		super(cause);
	}

}
