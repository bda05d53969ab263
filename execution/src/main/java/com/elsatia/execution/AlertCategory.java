package com.elsatia.execution;

/**
 * The category of a tracked record: an alert (a failure that needs attention) or a monitor entry.
 */
public enum AlertCategory {
  /** The record reports a failure. */
  ALERT,
  /** The record is for monitoring only. */
  MONITOR
}
