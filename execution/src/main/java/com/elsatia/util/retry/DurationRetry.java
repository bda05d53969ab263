package com.elsatia.util.retry;

import java.util.logging.Logger;

/**
 * Retries up to a number of times within a duration, waiting a given number of seconds before
 * each retry (the last wait applies to any further retries).
 */
public class DurationRetry extends RetryStrategy {
  private final Logger _log;
  private final int _maxRetries;
  private final long _maxDurationMillis;
  private final int[] _waitSeconds;

  /**
   * @param log the logger for failures, may be null
   * @param maxRetries the maximum number of retries
   * @param maxDurationMillis no retry starts once this long has passed since the first attempt
   * @param waitSecondsPerRetry the wait before retry 1, 2, ... in seconds
   */
  public DurationRetry(Logger log, int maxRetries, long maxDurationMillis, int[] waitSecondsPerRetry) {
    _log = log;
    _maxRetries = maxRetries;
    _maxDurationMillis = maxDurationMillis;
    _waitSeconds = waitSecondsPerRetry.clone();
  }

  /** Returns true while both the retry count and the duration allow it. */
  @Override
  public boolean shouldRetry(int retryNumber, long elapsedMillis) {
    return retryNumber <= _maxRetries && elapsedMillis < _maxDurationMillis;
  }

  /** Returns the configured wait for the retry, in milliseconds. */
  @Override
  public long getWaitMillis(int retryNumber) {
    if (_waitSeconds.length == 0) {
      return 0L;
    }
    int index = Math.min(Math.max(retryNumber, 1), _waitSeconds.length) - 1;
    return _waitSeconds[index] * 1000L;
  }

  @Override
  Logger getLogger() {
    return _log;
  }
}
