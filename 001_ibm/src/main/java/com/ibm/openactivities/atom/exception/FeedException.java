/*
 * Abstract checked base for the exceptions below; callers can catch this single type for all of
 * them, and each constructor forwards to Exception.
 */
package com.ibm.openactivities.atom.exception;

public abstract class FeedException extends Exception {
	private static final long serialVersionUID = 3771306936499698815L;

    
	public FeedException() {
		super();
	}

	public FeedException(String message, Throwable cause) {
		super(message, cause);
	}

	public FeedException(String message) {
		super(message);
	}

	public FeedException(Throwable cause) {
		super(cause);
	}

}
