package com.elsatia.schedule;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.BitSet;

/**
 * When scheduled work runs: at the given minutes of every hour (local time), or every minute when no
 * minutes are set.
 */
public class ScheduleTime {
  private BitSet _minutes;

  /**
   * Creates a time that fires every minute until minutes are set.
   */
  public ScheduleTime() {
  }

  /**
   * Sets the minutes of the hour (0-59) to fire at.
   *
   * @return this
   */
  public ScheduleTime setMinutes(Integer... minutes) {
    BitSet set = new BitSet(60);
    for (Integer minute : minutes) {
      if (minute == null || minute < 0 || minute > 59) {
        throw new IllegalArgumentException("Invalid minute " + minute + " in " + Arrays.toString(minutes));
      }
      set.set(minute);
    }
    _minutes = set;
    return this;
  }

  /**
   * Returns true when the time falls in a minute this schedule fires at.
   */
  public boolean isDue(long timeMillis) {
    if (_minutes == null) {
      return true;
    }
    int minute = Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()).getMinute();
    return _minutes.get(minute);
  }

  @Override
  public String toString() {
    return _minutes == null ? "every minute" : "minutes " + _minutes;
  }
}
