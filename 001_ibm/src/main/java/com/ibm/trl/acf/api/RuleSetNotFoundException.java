/*
 * Abstract exception for a missing rule set; its four constructors only pass the message and cause
 * on to ActiveContentException.
 */
package com.ibm.trl.acf.api;

public abstract class RuleSetNotFoundException extends ActiveContentException {
  

  public RuleSetNotFoundException() {
  }
  /**
   * @param message
   */
  public RuleSetNotFoundException(final String message) {
    super(message);
  }

  /**
   * @param message
   * @param cause
   */
  public RuleSetNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param cause
   */
  public RuleSetNotFoundException(Throwable cause) {
    super(cause);
  }
}
