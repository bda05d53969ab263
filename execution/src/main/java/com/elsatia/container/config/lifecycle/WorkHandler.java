package com.elsatia.container.config.lifecycle;

import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * A component that runs work in the container; the container drains it at shutdown.
 */
public interface WorkHandler {

  /**
   * Where the handler runs its tasks.
   */
  enum TaskType {
    /** In this process. */
    LOCAL,
    /** In forked processes. */
    REMOTE
  }

  /**
   * Returns where the handler runs its tasks.
   */
  TaskType getTaskType();

  /**
   * Returns true when no local task is running.
   */
  boolean isLocalIdle();

  /**
   * Waits until no local task is running.
   */
  void waitForLocalIdle(long waitMillis) throws InterruptedException, TimeoutException;

  /**
   * Returns the tasks running locally.
   */
  List<? extends TaskInfo> getLocalTasks();

  /**
   * Drops local tasks that were cancelled.
   */
  void purgeLocalCancelledTasks();

  /**
   * Stops the local workers.
   */
  void stopLocalWorkers(String reason);
}
