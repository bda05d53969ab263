package com.elsatia.execution;

import com.elsatia.container.config.ContainerConfig;

import java.util.Date;

/**
 * Performs status tracking for execution submissions.
 */
public class ExecutionTaskTracker extends BaseExecutionTaskTracker {
  /**
   * Creates an execution task tracker for the specified container.
   *
   * @param config
   *        the container configuration 
   */
  public ExecutionTaskTracker(ContainerConfig config) {
    super(config);
  }

  @Override
  protected void taskStarted(TrackedData trackedData) {
    // Status events are created only when the behavior is trackable at NORMAL level. Otherwise
    // statusObj stays null until the task finishes.
    if (trackedData.taskSubmission.getConfig().getBehavior().isTrackable(ExecutionBehavior.ProcessTracking.NORMAL)) {
      ((StatusTrackedData) trackedData).statusObj = getConfig().getStatusEventManager().addEvent(
          new ExecutionEvent(trackedData.taskSubmission.getAccountConfig(), "process.execution",
              trackedData.taskSubmission.getDetails().getName(),
              new Date(trackedData.taskSubmission.getConfig().getStartTime()),
              null, ExecutionRecord.Status.STARTED, trackedData.taskSubmission.getExecutionId()));
    }
  }

  @Override
  protected void taskRecovered(TrackedData trackedData) {
    // Recovered tasks are reported as INPROCESS rather than STARTED, with their originally
    // recorded start time.
    if (trackedData.taskSubmission.getConfig().getBehavior().isTrackable(ExecutionBehavior.ProcessTracking.NORMAL)) {
      ((StatusTrackedData) trackedData).statusObj = getConfig().getStatusEventManager().addEvent(
          new ExecutionEvent(trackedData.taskSubmission.getAccountConfig(), "process.execution",
              trackedData.taskSubmission.getDetails().getName(),
              new Date(trackedData.taskSubmission.getConfig().getStartTime()),
              null,
              ExecutionRecord.Status.INPROCESS,
              trackedData.taskSubmission.getExecutionId()));
    }
  }

  @Override
  protected void taskFinished(TrackedData trackedData, ExecutionResponse response) {
    ExecutionRecord record = response.getRecord();
    // When there is no record, an ABORTED failure record is built from the thrown error. It is
    // stored on the response so later handlers see the same record.
    if (record == null) {
      // create a record for the task failure that is being handled
      record = ExecutionTask.createFailureRecord(trackedData.taskSubmission,
          ExecutionRecord.Status.ABORTED, response.getThrown());
      response.setRecord(record);
    }

    // finish the event whether or not the task was tracked
    ExecutionTask.finishExecutionEvent(trackedData.taskSubmission.getAccountConfig(), 
        ((StatusTrackedData) trackedData).statusObj,
        record,
        trackedData.taskSubmission.getConfig().getBehavior());
  }

  @Override
  protected StatusTrackedData createTrackedData(ExecutionSubmission taskSubmission) {
    // Returning StatusTrackedData is what makes the casts in the lifecycle callbacks valid.
    return new StatusTrackedData(taskSubmission);
  }
  
  /**
   * An object used to pass forward applicable status tracking objects through the execution 
   * lifecycle.
   */
  protected static class StatusTrackedData extends TrackedData {
    /**
     * This is volatile so a value written in taskStarted or taskRecovered is visible to the thread
     * that calls taskFinished. It stays null when the task was not trackable.
     */
    public volatile String statusObj;

    protected StatusTrackedData(ExecutionSubmission newTaskSubmission) {
      super(newTaskSubmission);
    }
  }
}
