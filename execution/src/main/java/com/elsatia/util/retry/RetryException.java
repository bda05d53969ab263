package com.elsatia.util.retry;

/**
 * Thrown when a {@link Retryable} gives up; the cause is the last failure.
 */
public class RetryException extends Exception {
  private static final long serialVersionUID = 1L;

  /** Creates the exception with the given message and last failure. */
  public RetryException(String message, Throwable cause) {
    super(message, cause);
  }
}
