/*
 * Concrete checked FeedException subtype; each constructor forwards its arguments to FeedException
 * unchanged, so it differs from the others only by type.
 */
package com.ibm.openactivities.atom.exception;

public class UnexpectedElementException extends FeedException {

	private static final long serialVersionUID = 1L;

	public UnexpectedElementException() {
		super();
	}

	public UnexpectedElementException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnexpectedElementException(String message) {
		super(message);
	}

	public UnexpectedElementException(Throwable cause) {
		super(cause);
	}

}
