/*
 * Abstract exception that carries the piece of source text found to be active content, next to the
 * message and cause handled by ActiveContentException. Every constructor stores the fragment in a
 * final field that the getter returns, and concrete subclasses supply the type.
 */
package com.ibm.trl.acf.api;

/**
 * Indicates that active content has been detected in the
 * source document.
 * 
 */
public abstract class ActiveContentDetectedException extends ActiveContentException {
  
  private final String detectedActiveContentFragment;

  /**
   * Calls the superclass no-argument constructor implicitly, so only the fragment is set here.
   */
  public ActiveContentDetectedException(final String detectedActiveContentFragment) {
    this.detectedActiveContentFragment = detectedActiveContentFragment;
  }
  
  public ActiveContentDetectedException(final String message,
      final String detectedActiveContentFragment) {
    super(message);
    this.detectedActiveContentFragment = detectedActiveContentFragment;
  }
  
  /**
   * @param message
   * @param cause
   * @param detectedActiveContentFragment
   */
  public ActiveContentDetectedException(final String message, final Throwable cause,
                                        final String detectedActiveContentFragment) {
    super(message, cause);
    this.detectedActiveContentFragment = detectedActiveContentFragment;
  }

  /**
   * @param cause
   * @param detectedActiveContentFragment
   */
  public ActiveContentDetectedException(final Throwable cause,
                                        final String detectedActiveContentFragment) {
    super(cause);
    this.detectedActiveContentFragment = detectedActiveContentFragment;
  }

  /*@ pure @*/
  public String getDetectedActiveContentFragment() {
    // Returns the fragment exactly as given to the constructor, which may be null.
    return detectedActiveContentFragment;
  }
}
