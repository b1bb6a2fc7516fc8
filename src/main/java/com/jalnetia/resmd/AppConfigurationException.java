package com.jalnetia.resmd;

/**
 * This exception is used specifically when an invalid configuration is loaded.
 */
public class AppConfigurationException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers of getInstance are not forced to catch it.
   */
  public AppConfigurationException(Throwable cause) {
    super(cause);
  }
}
