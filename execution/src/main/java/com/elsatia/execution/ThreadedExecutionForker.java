/*
 * Runs executions on this forker's executor, either at once or behind a bounded queue.
 * prepareSubmit asks the manager for a local execution task and wraps it in an
 * ExecutionFutureImpl. The TaskQueue picked once in the constructor then either launches it
 * immediately (NoExecutionQueue) or admits it under running and queued limits
 * (ExecutionQueueImpl); both paths end in executeFuture. When a task completes, its future reports
 * back through finishExecution, which in the bounded queue frees a running slot.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.execution.management.ExecutionQueueStatsBean;
import com.elsatia.util.StringUtil;
import com.elsatia.util.concurrent.CancellableFutureTask;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadedExecutionForker extends BaseExecutionForker {
    private static final Logger logger = Logger.getLogger("com.elsatia.execution");
    public static final boolean ENABLE_QUEUE = true;
    private static final int DEFAULT_MAX_RUNNING_TASKS = 100;
    private static final int DEFAULT_MAX_QUEUED_TASKS = 200;
    private static final long DEFAULT_QUEUED_TASK_TIMEOUT = TimeUnit.SECONDS.toMillis(59);
    private final ExecutionForker.TaskQueue _taskQueue;

    public ThreadedExecutionForker(ContainerConfig config, ExecutionForker.TaskTracker tracker) {
        // Uses writable mode and passes ENABLE_QUEUE, but a bounded queue is still only built when
        // the container property for maximum running executions is set.
        this(config, tracker, false, ENABLE_QUEUE);
    }

    public ThreadedExecutionForker(ContainerConfig config, ExecutionForker.TaskTracker tracker, boolean readOnly, boolean enableQueue) {
        this(config, tracker, readOnly, enableQueue, null, null, null);
    }

    public ThreadedExecutionForker(ContainerConfig config, ExecutionForker.TaskTracker tracker, boolean readOnly, boolean enableQueue, Integer maxRunningExecs, Integer maxQueuedExecs, Long queueExecTimeout) {
        super(config, tracker, readOnly);
        // A bounded queue needs both enableQueue and a running limit, taken from the argument or
        // from a non-blank container property; a queued limit or timeout alone does not enable it.
        // For example, enableQueue true with all arguments null and the property blank gives
        // NoExecutionQueue.
        if (enableQueue && (maxRunningExecs != null || !StringUtil.isBlank(config.getContainerProperty("com.elsatia.container.maxRunningExecutions")))) {
            // Each limit prefers the explicit argument, then the container property, then the
            // default: 100 running, 200 queued, and 59 seconds converted to 59000 milliseconds for
            // the queue timeout.
            int maxRunningExecutions = maxRunningExecs != null ? maxRunningExecs : config.getIntContainerProperty("com.elsatia.container.maxRunningExecutions", DEFAULT_MAX_RUNNING_TASKS);
            int maxQueuedExecutions = maxQueuedExecs != null ? maxQueuedExecs : config.getIntContainerProperty("com.elsatia.container.maxQueuedExecutions", DEFAULT_MAX_QUEUED_TASKS);
            long queuedExecutionTimeout = queueExecTimeout != null ? queueExecTimeout : config.getLongContainerProperty("com.elsatia.container.queuedExecutionTimeout", DEFAULT_QUEUED_TASK_TIMEOUT);
            _taskQueue = new ExecutionQueueImpl(maxRunningExecutions, maxQueuedExecutions, queuedExecutionTimeout);
        } else {
            _taskQueue = new NoExecutionQueue();
        }
    }

    protected ExecutionForker.TaskQueue getTaskQueue() {
        return this._taskQueue;
    }

    protected ExecutionFutureImpl prepareSubmit(ExecutionSubmission taskSubmission) {
        // The task is built by the manager from the submission's config, account and response
        // mode, and the future returned here is the one executeFuture later expects to find on the
        // submission.
        ExecutionTask task = this.getManager().createLocalExecution(taskSubmission.getConfig(), taskSubmission.getAccountConfig(), taskSubmission.getResponseMode());
        return new ExecutionFutureImpl(task);
    }

    private void executeFuture(ExecutionSubmission taskSubmission) {
        // The cast assumes the submission carries a future built by prepareSubmit; any other
        // ExecutionFuture type fails here with ClassCastException.
        ExecutionFutureImpl future = (ExecutionFutureImpl)taskSubmission.getFuture();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Executing process " + future.getTask());
        }

        this.getExecutor().execute(future);
    }

    protected Set<String> findCurrentLiveExecutions(AccountConfig accountConfig) {
        // Threaded executions are not looked up per account; the result is always an empty set.
        return Collections.emptySet();
    }

    private final class ExecutionFutureImpl extends CancellableFutureTask<ExecutionResponse> implements ExecutionFuture {
        private ExecutionFutureImpl(ExecutionTask task) {
            super(task);
        }

        public ExecutionTask getTask() {
            return (ExecutionTask)super.getTask();
        }

        public void forceDone(ExecutionResponse response) {
            super.forceDone(response);
        }

        /**
         * Completion hook of the base task: passes the task's id and its execution response to the
         * forker's finishExecution.
         */
        protected void finished() {
            ExecutionTask curTask = this.getTask();
            ThreadedExecutionForker.this.finishExecution(curTask.getId(), curTask.getExecutionResponse());
        }

        /**
         * stop only forwards the reason to the task, whereas forceCancel goes through the future's
         * cancel with true and the reason.
         */
        public void stop(String reason) {
            this.getTask().stop(reason);
        }

        public boolean forceCancel(String reason) {
            return this.cancel(true, reason);
        }

        public String toString() {
            return this.getClass().getSimpleName() + ": " + this.getTask();
        }
    }

    private final class ExecutionQueueImpl extends ExecutionQueue {
        /**
         * Slots held by launched executions. The count is raised in prepareLaunchExecution and
         * lowered in removeRunningTask, which runs from either finishExecution or
         * handleFailedExecutionLaunch, so each launch must end in exactly one of those.
         */
        private int _runningExecutionCount;

        private ExecutionQueueImpl(int maxRunningExecutions, int maxQueuedExecutions, long queuedExecutionTimeout) {
            super(maxRunningExecutions, maxQueuedExecutions, queuedExecutionTimeout);
        }

        protected void handleEnqueuedExecution(ExecutionSubmission taskSubmission) {
            ThreadedExecutionForker.this.handleEnqueuedExecution(taskSubmission);
        }

        private synchronized void removeRunningTask() {
            // Decrements before calling the base executionFinished, so the count it can read
            // through getRunningExecutionCountImpl already excludes this task.
            --this._runningExecutionCount;
            this.executionFinished();
        }

        public synchronized ExecutionResponse finishExecution(String executionId, ExecutionResponse response) {
            this.removeRunningTask();
            return response;
        }

        protected int getRunningExecutionCountImpl() {
            return this._runningExecutionCount;
        }

        protected void prepareLaunchExecution(ExecutionSubmission taskSubmission) {
            ++this._runningExecutionCount;
        }

        protected void launchExecution(ExecutionSubmission taskSubmission) {
            ThreadedExecutionForker.this.executeFuture(taskSubmission);
        }

        protected void handleFailedExecutionLaunch(ExecutionSubmission taskSubmission) {
            this.removeRunningTask();
        }

        protected void handleFailedExecution(ExecutionSubmission taskSubmission, Throwable failure, ExecutionRecord.Status status) {
            // Builds a failure response with the given status and completes the future with it
            // when the submission has one. The same response is then passed on to the forker.
            ExecutionResponse response = ExecutionResponse.createFailure(failure, taskSubmission, status);
            ExecutionFutureImpl future = (ExecutionFutureImpl)taskSubmission.getFuture();
            if (future != null) {
                future.forceDone(response);
            }

            ThreadedExecutionForker.this.handleFailedExecution(taskSubmission, response);
        }

        protected void trackDiscardedExecution(ExecutionSubmission executionSubmission) {
            // Only the tracker's discard count is touched; the submission itself is not used.
            ThreadedExecutionForker.this.getTracker().trackDiscardedExecution();
        }
    }

    /**
     * Queue with no limits. submit launches at once, the limits report as unlimited running and
     * zero queued, the setters throw UnsupportedOperationException, and running counts come from
     * the forker's local execution counts.
     */
    private final class NoExecutionQueue implements ExecutionForker.TaskQueue {
        public int getQueuedExecutionCount() {
            return 0;
        }

        public List<ExecutionInfo> getQueuedExecutions() {
            return Collections.emptyList();
        }

        public int getQueuedExecutionEstimatedCount() {
            return 0;
        }

        public int getMaxRunningExecutions() {
            return Integer.MAX_VALUE;
        }

        public void setMaxRunningExecutions(int newMaxRunningExecutions) {
            throw new UnsupportedOperationException();
        }

        public int getMaxQueuedExecutions() {
            return 0;
        }

        public void setMaxQueuedExecutions(int newMaxQueuedExecutions) {
            throw new UnsupportedOperationException();
        }

        public long getQueuedExecutionTimeout() {
            return 0L;
        }

        public void setQueuedExecutionTimeout(long newQueuedExecutionTimeout) {
            throw new UnsupportedOperationException();
        }

        public int getRunningExecutionCount() {
            return ThreadedExecutionForker.this.getLocalExecutionCount();
        }

        public int getRunningExecutionEstimatedCount() {
            return ThreadedExecutionForker.this.getLocalExecutionEstimatedCount();
        }

        public ExecutionQueueStatsBean getExecutionQueueStats() {
            // Stats are all zero with the epoch as their date, since nothing is ever queued here.
            return ExecutionQueue.newStatsBean(0L, 0, 0L, new Date(0L));
        }

        public void resetExecutionQueueStats() {
        }

        public void start() {
        }

        public void stop() {
        }

        public void recoverCurrentExecution(ExecutionSubmission taskSubmission) {
        }

        public void submit(ExecutionSubmission taskSubmission) {
            ThreadedExecutionForker.this.executeFuture(taskSubmission);
        }

        public ExecutionResponse finishExecution(String executionId, ExecutionResponse response) {
            return response;
        }
    }
}
