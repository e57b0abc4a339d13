package com.ibm.trl.acf.api;

import java.util.Iterator;

/**
 * Indicates that an active content processor could not be created or could not process its input.
 */
public abstract class ActiveContentProcessorException extends ActiveContentException {

  public ActiveContentProcessorException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * @return the locales the message is available in
   */
  public abstract Iterator getLocales();
}
