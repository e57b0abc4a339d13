/*
 * Declares two families of operations over a source document. Process returns a boolean. Validate
 * either writes output and may throw ActiveContentDetectedException, or returns a String. Input
 * comes as a character Reader or a byte InputStream. Variants that read bytes and write bytes or
 * return a String also take a destination encoding name.
 */
package com.ibm.trl.acf.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public interface ActiveContentProcessor {

  public boolean process(final Reader reader, final Writer writer)
                                            throws ActiveContentProcessorException,
                                                   IOException;

  public boolean process(final InputStream is, final Writer writer)
                                            throws ActiveContentProcessorException,
                                                   IOException;

  /**
   * Only the two void validate methods declare ActiveContentDetectedException; no process variant
   * and no String-returning validate declares it.
   */
  public void validate(final Reader reader, final Writer writer)
                                            throws ActiveContentProcessorException,
                                                   ActiveContentDetectedException,
                                                   IOException;

  /**
   * Returns its result as a String instead of writing to a Writer.
   */
  public String validate(final Reader reader)
                                            throws ActiveContentProcessorException,
                                                   IOException;
  
  
  /**
   * Byte-in, byte-out variant; destEncoding is passed alongside the OutputStream.
   */
  public boolean process(final InputStream is, final OutputStream os, final String destEncoding)
                                            throws ActiveContentProcessorException,
                                                   IOException;
  
  public void validate(final InputStream is, final OutputStream os, final String destEncoding)
                                            throws ActiveContentProcessorException,
                                                   ActiveContentDetectedException,
                                                   IOException;

  public String validate(final InputStream is, final String destEncoding)
                                            throws ActiveContentProcessorException,
                                                   IOException;
}
