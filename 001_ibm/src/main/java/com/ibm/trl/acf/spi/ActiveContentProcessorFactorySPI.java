package com.ibm.trl.acf.spi;

import com.ibm.trl.acf.api.ActiveContentException;

import java.util.Properties;

/**
 * The side of an active content processor factory that the provider implements.
 */
public interface ActiveContentProcessorFactorySPI {

  /**
   * Initializes the factory with provider-specific properties.
   */
  public void init(Properties properties) throws ActiveContentException;
}
