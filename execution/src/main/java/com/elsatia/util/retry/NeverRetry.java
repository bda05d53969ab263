package com.elsatia.util.retry;

/**
 * A strategy that never retries.
 */
public final class NeverRetry extends RetryStrategy {
  /** The single instance. */
  public static final NeverRetry INSTANCE = new NeverRetry();

  private NeverRetry() {
  }

  /** Returns false. */
  @Override
  public boolean shouldRetry(int retryNumber, long elapsedMillis) {
    return false;
  }

  /** Returns 0. */
  @Override
  public long getWaitMillis(int retryNumber) {
    return 0L;
  }
}
