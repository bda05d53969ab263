package com.elsatia.util.retry;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A retry policy. Retries are numbered from 1: retry number n is the attempt that follows the
 * n-th failure.
 */
public abstract class RetryStrategy {

  /**
   * Returns the level at which to log the failure that precedes the given retry. WARNING by
   * default.
   */
  public Level getFailureLogLevel(int retryNumber) {
    return Level.WARNING;
  }

  /**
   * Returns whether to make the given retry, the first attempt having started elapsedMillis ago.
   */
  public abstract boolean shouldRetry(int retryNumber, long elapsedMillis);

  /**
   * Returns how long to wait before the given retry, in milliseconds.
   */
  public abstract long getWaitMillis(int retryNumber);

  /**
   * Returns the logger for failures, or null for the caller's own.
   */
  Logger getLogger() {
    return null;
  }
}
