package com.elsatia.util.retry;

import com.elsatia.util.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An action retried as its {@link RetryStrategy} allows.
 *
 * @param <T> the result type
 */
public abstract class Retryable<T> {
  private static final Logger LOG = LogUtil.getLogger(Retryable.class);

  private final RetryStrategy _strategy;

  /** Creates the action with the given strategy. */
  public Retryable(RetryStrategy strategy) {
    _strategy = strategy;
  }

  /** Performs one attempt. */
  protected abstract T execute() throws Exception;

  /**
   * Calls {@link #execute()} until it succeeds, waiting between attempts, while the strategy
   * allows retries. An interrupt during a wait ends the retries (the interrupt flag is kept).
   *
   * @throws RetryException when giving up; the cause is the last failure
   */
  public T call() throws RetryException {
    long start = System.currentTimeMillis();
    Logger log = _strategy.getLogger() != null ? _strategy.getLogger() : LOG;
    for (int retryNumber = 1; ; retryNumber++) {
      try {
        return execute();
      } catch (Exception e) {
        long elapsed = System.currentTimeMillis() - start;
        boolean retry = _strategy.shouldRetry(retryNumber, elapsed);
        Level level = _strategy.getFailureLogLevel(retryNumber);
        if (log.isLoggable(level)) {
          log.log(level, (retry ? "Retrying after failed attempt " : "Giving up after failed attempt ")
              + retryNumber + ": " + this, e);
        }
        if (!retry) {
          throw new RetryException("Failed after " + retryNumber + " attempt(s): " + this, e);
        }
        try {
          Thread.sleep(_strategy.getWaitMillis(retryNumber));
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw new RetryException("Interrupted while retrying: " + this, e);
        }
      }
    }
  }
}
