package com.elsatia.container.config;

import com.elsatia.util.LogUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Watches for signs that the container runs out of resources (memory, file handles, disk).
 */
public final class ResourceManager {
  private static final Logger LOG = LogUtil.getLogger(ResourceManager.class);

  /** The least time between two reports of the bad state detector. */
  private static final long REPORT_INTERVAL_MILLIS = 60000L;

  private static final String[] RESOURCE_MESSAGES = {
      "too many open files", "no space left on device", "disk quota exceeded", "not enough space" };

  /**
   * A shared handler added to every execution log: it reports execution failures that look like resource
   * exhaustion to the container log (at most once a minute). Its {@code close()} does nothing.
   */
  public static final Handler BAD_STATE_DETECTOR = new BadStateDetector();

  private ResourceManager() {
  }

  /**
   * Returns true when the throwable or one of its causes may come from resource exhaustion.
   */
  public static boolean mayBeResourceException(Throwable t) {
    for (int depth = 0; t != null && depth < 20; t = t.getCause(), depth++) {
      if (t instanceof OutOfMemoryError) {
        return true;
      }
      if (t instanceof IOException && t.getMessage() != null) {
        String message = t.getMessage().toLowerCase(Locale.ROOT);
        for (String m : RESOURCE_MESSAGES) {
          if (message.contains(m)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * The handler behind {@link #BAD_STATE_DETECTOR}.
   */
  private static final class BadStateDetector extends Handler {
    private final AtomicLong _lastReport = new AtomicLong();

    @Override
    public void publish(LogRecord record) {
      if (record == null || !mayBeResourceException(record.getThrown())) {
        return;
      }
      long now = System.currentTimeMillis();
      long last = _lastReport.get();
      if (now - last >= REPORT_INTERVAL_MILLIS && _lastReport.compareAndSet(last, now)) {
        LOG.log(Level.SEVERE, "Possible resource exhaustion in an execution: " + record.getMessage(),
            record.getThrown());
      }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
      // shared by every execution log: never closed
    }
  }
}
