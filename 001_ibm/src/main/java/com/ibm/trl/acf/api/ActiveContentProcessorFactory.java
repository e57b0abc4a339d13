package com.ibm.trl.acf.api;

/**
 * Creates active content processors for a content type.
 */
public interface ActiveContentProcessorFactory {

  public ActiveContentProcessor getActiveContentProcessor(String contentType)
      throws ContentTypeNotSupportedException, ActiveContentProcessorException;

  /**
   * @param httpUserAgent the user agent the content is meant for, or null for any
   */
  public ActiveContentProcessor getActiveContentProcessor(String contentType, String httpUserAgent)
      throws ContentTypeNotSupportedException, ActiveContentProcessorException;
}
