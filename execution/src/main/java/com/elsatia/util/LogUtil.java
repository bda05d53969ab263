package com.elsatia.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging helpers. Every method accepts a null logger and then does nothing.
 */
public final class LogUtil {
  private LogUtil() {
  }

  /** Returns the logger named after the class. */
  public static Logger getLogger(Class<?> cls) {
    return Logger.getLogger(cls.getName());
  }

  /** Logs the message at INFO. */
  public static void info(Logger log, String msg) {
    if (log != null) {
      log.info(msg);
    }
  }

  /** Logs the message and throwable at FINE. */
  public static void fine(Logger log, String msg, Throwable t) {
    log(log, Level.FINE, msg, t);
  }

  /** Logs the message and throwable at WARNING. */
  public static void warning(Logger log, String msg, Throwable t) {
    log(log, Level.WARNING, msg, t);
  }

  /** Logs the message and throwable at SEVERE. */
  public static void severe(Logger log, String msg, Throwable t) {
    log(log, Level.SEVERE, msg, t);
  }

  /**
   * Logs at INFO; the stack trace is attached only when FINE is enabled, otherwise only the
   * throwable's text is appended to the message.
   */
  public static void infoDebug(Logger log, String msg, Throwable t) {
    logDebug(log, Level.INFO, msg, t);
  }

  /**
   * Logs at WARNING; the stack trace is attached only when FINE is enabled, otherwise only the
   * throwable's text is appended to the message.
   */
  public static void warnDebug(Logger log, String msg, Throwable t) {
    logDebug(log, Level.WARNING, msg, t);
  }

  /** Closes the handler; a failure is logged to the given logger. */
  public static void closeHandler(Handler handler, Logger log) {
    if (handler == null) {
      return;
    }
    try {
      handler.close();
    } catch (RuntimeException e) {
      warning(log, "Failed closing log handler " + handler, e);
    }
  }

  private static void log(Logger log, Level level, String msg, Throwable t) {
    if (log != null && log.isLoggable(level)) {
      log.log(level, msg, t);
    }
  }

  private static void logDebug(Logger log, Level level, String msg, Throwable t) {
    if (log == null || !log.isLoggable(level)) {
      return;
    }
    if (t == null || log.isLoggable(Level.FINE)) {
      log.log(level, msg, t);
    } else {
      log.log(level, msg + ": " + t);
    }
  }
}
