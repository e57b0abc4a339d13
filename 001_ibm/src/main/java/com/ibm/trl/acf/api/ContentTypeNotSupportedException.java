package com.ibm.trl.acf.api;

/**
 * Indicates that no active content processor is available for the requested content type.
 */
public abstract class ContentTypeNotSupportedException extends ActiveContentException {
}
