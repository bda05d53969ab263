package com.elsatia.container.config.lifecycle;

/**
 * A unit of work that a {@link WorkHandler} runs locally.
 */
public interface TaskInfo {

  /**
   * Returns the execution id of the task.
   */
  String getExecutionId();

  /**
   * Returns the account the task runs for.
   */
  String getAccountId();

  /**
   * Returns the start time of the task (epoch millis).
   */
  long getStartTime();
}
