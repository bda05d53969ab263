/*
 * Holds a task together with the schedule time it runs at; the package-private getters let the
 * scheduler test the time and then run the task.
 */
package com.elsatia.schedule;

/**
 * A task and the time it runs at.
 */
public class ScheduleEntry {
  private final Runnable _task;
  private final ScheduleTime _time;

  /**
   * Creates an entry.
   */
  public ScheduleEntry(Runnable task, ScheduleTime time) {
    // Rejected here so that neither getter ever returns null to the scheduler.
    if (task == null || time == null) {
      throw new IllegalArgumentException("task and time are required");
    }
    _task = task;
    _time = time;
  }

  Runnable getTask() {
    return _task;
  }

  ScheduleTime getTime() {
    return _time;
  }

  @Override
  public String toString() {
    return "ScheduleEntry[" + _task + " at " + _time + "]";
  }
}
