package com.elsatia.util;

/**
 * Time interval conversions to milliseconds.
 */
public final class TimeIntervalUnit {
  private TimeIntervalUnit() {
  }

  /** Returns the given number of seconds in milliseconds. */
  public static long S(long seconds) {
    return seconds * 1000L;
  }
}
