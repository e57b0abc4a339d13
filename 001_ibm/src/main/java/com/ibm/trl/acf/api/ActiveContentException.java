/*
 * Common checked superclass of the active content filter's exceptions; each constructor passes its
 * message and cause straight to Exception.
 */
package com.ibm.trl.acf.api;

/**
 * Base of the active content filter's exceptions.
 */
public abstract class ActiveContentException extends Exception {

  public ActiveContentException() {
  }

  public ActiveContentException(final String message) {
    super(message);
  }

  public ActiveContentException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public ActiveContentException(final Throwable cause) {
    super(cause);
  }
}
