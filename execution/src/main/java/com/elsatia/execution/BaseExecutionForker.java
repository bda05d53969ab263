package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerUtil;
import com.elsatia.container.config.PersistenceHoldability;
import com.elsatia.execution.management.ExecutionQueueStatsBean;
import com.elsatia.execution.management.ExecutionStatsBean;
import com.elsatia.execution.persistence.ExecutionHistoryPersistenceManager;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation for execution forkers
 * 
 */
public abstract class BaseExecutionForker implements ExecutionForker, ExecutionForkerInternal {

    /** Logger instance */

    private static final Logger logger = Logger.getLogger("com.elsatia.execution");

    /**
     * This is passed as the readOnly argument. A read-only forker writes no current, error,
     * recovery or response files and sends no aborted responses on cancellation.
     */
    public static final boolean READ_ONLY = true;

    private static final long FIFTEEN_MINS_IN_MILLIS = TimeUnit.MINUTES.toMillis(15);

    private static final String ABORT_RECOVERING_MSG = "Recovering documents from aborted execution.";

    /** Placeholder future representing an execution that is still running */

    public static final ExecutionFuture DUMMY_RUNNING_FUTURE = new ExecutionFuture() {
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning, String reason) {
            return false;
        }

        @Override
        public void stop(String reason) {
        }

        @Override
        public boolean forceCancel(String reason) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public String getCancellationReason() {
            return null;
        }

        @Override
        public boolean isDone() {
            return false;
        }

        @Override
        public ExecutionResponse get(long timeout, TimeUnit unit) {
            // This delegates to get(), so it always throws.
            return get();
        }

        @Override
        public ExecutionResponse get() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "DUMMY_RUNNING_FUTURE";
        }
    };

    private final ContainerConfig _config;

    private final TaskTracker _tracker;

    private final boolean _readOnly;

    private final ExecutionLimiter _executionLimiter;

    private ExecutorService _executor;

    private ExecutionManager _manager;

    protected BaseExecutionForker(ContainerConfig config, TaskTracker tracker, boolean readOnly) {
        this(config, tracker, readOnly, null);
    }

    protected BaseExecutionForker(ContainerConfig config, TaskTracker tracker, boolean readOnly,
                                  ExecutionLimiter executionLimiter) {
        _config = config;
        _tracker = tracker;
        _readOnly = readOnly;
        // A null limiter is replaced by a no-op one, so _executionLimiter is never null.
        _executionLimiter = executionLimiter != null ? executionLimiter : new ExecutionLimiter.NoExecutionLimiter();
    }

    /**
     * Returns the associated container configuration
     * 
     * @return The container configuration
     */
    protected ContainerConfig getConfig() {
        return _config;
    }

    /**
     * Returns the task tracker associated with the forker
     * 
     * @return The task tracker
     */
    protected TaskTracker getTracker() {
        return _tracker;
    }

    /**
     * Returns true if the forker should be treated as read-only
     * 
     * @return True if the forker is read-only
     */
    protected boolean isReadOnly() {
        return _readOnly;
    }

    /**
     * Returns the executor associated with the forker
     * 
     * @return The executor
     */
    protected ExecutorService getExecutor() {
        return _executor;
    }

    /**
     * Returns the manager associated with the forker
     * 
     * @return The manager
     */
    protected ExecutionManager getManager() {
        return _manager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ExecutionManager manager, ExecutorService executor) {
        // Until this is called, the manager and executor are null. cancelLocalExecution and submit
        // both need the manager.
        _manager = manager;
        _executor = executor;
    }

    /**
     * Starts the tracker and task queue
     */
    @Override
    public void start() {
        getTracker().start();
        getTaskQueue().start();
    }

    /**
     * Stops the task queue, abandons local executions and stops the tracker
     */
    @Override
    public void stop() {
        // The task queue is stopped first so that no new work starts while the tracked executions
        // are abandoned. The tracker is stopped last.
        getTaskQueue().stop();
        // abandon all our local executions
        for (ExecutionSubmission taskSubmission : getTracker().getExecutions()) {
            abandonLocalExecutionForStop(taskSubmission);
        }
        getTracker().stop();
    }

    /**
     * Starts account specific background services
     *
     * @param accountConfig
     *            The account configuration that needs to be started
     */
    @Override
    public void startAccountServices(AccountConfig accountConfig) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean cancelExecution(String executionId, String reason, ExecutionLocation executionDetail) {
        boolean isCanceledSuccessfully = cancelLocalExecution(executionId, reason, executionDetail);

        // A false result also covers a tracked execution with no future, such as one recovered
        // from the execution directory. Unless read-only, an aborted response may then be sent in
        // its place.
        if (!isCanceledSuccessfully && !isReadOnly()) {
            handleAbortedExecutionCancellation(executionDetail, executionId);
        }

        return isCanceledSuccessfully;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean cancelLocalExecution(String executionId, String reason, ExecutionLocation details) {
        // An id the tracker does not hold is passed to the manager as a possible nested execution.
        ExecutionSubmission taskSubmission = getTracker().getExecution(executionId);
        if (taskSubmission != null) {

            // some of the older executions are recovered from the execution directory
            // and don't have future.
            ExecutionFuture future = taskSubmission.getFuture();
            if (future != null) {
                // Null details mean an ordinary cancel with interruption, never a forced cancel.
                boolean forceCancel = details != null && details.isForceCancel();
                if (forceCancel) {
                    return future.forceCancel(reason);
                } else {
                    return future.cancel(true, reason);
                }
            }
        } else {
            return _manager.cancelNestedExecution(executionId, reason);
        }
        // A tracked execution without a future cannot be cancelled here, so false is returned.
        return false;
    }

    @Override
    public boolean stopLocalWorker(String executionId, String reason, ExecutionLocation details) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> cancelExecutions(AccountConfig account, String reason) {
        // This returns the ids of the executions that could not be cancelled, not those that were
        // cancelled.
        List<String> failures = new ArrayList<>();
        for (ExecutionInfo ei : cancelLocalExecutions(account, reason)) {
            failures.add(ei.getExecutionId());
        }
        return failures;
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public void stopLocalWorkers(String reason) {

    }

    @Override
    public List<ExecutionInfo> cancelLocalExecutions(AccountConfig account, String reason) {
        List<ExecutionInfo> failures = new ArrayList<>();
        List<ExecutionSubmission> procs = _tracker.getExecutions(account);
        for (ExecutionSubmission proc : procs) {
            // Null details make each cancel an ordinary one. Only executions whose cancel returned
            // false are returned.
            if (!cancelLocalExecution(proc.getExecutionId(), reason, null)) {
                failures.add(proc);
            }
        }
        return failures;
    }

    @Override
    public boolean stopWorker(String workerId, String reason, ExecutionLocation workerDetails) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void recoverCurrentExecutions(List<ExecutionEntry> currentEntries, AccountConfig accountConfig) {
        List<ExecutionSubmission> recoveredTasks = Collections.emptyList();
        if (!currentEntries.isEmpty()) {
            // see if we can check to make sure we're still running all the executions
            // the forker thinks it is.
            Set<String> curExecIds = findCurrentLiveExecutions(accountConfig);

            recoveredTasks = new ArrayList<>();
            for (ExecutionEntry e : currentEntries) {
                try {
                    // Each entry is added to the tracker and the limiter before the liveness
                    // check. As a result, the ABORTED path through handleFailedExecution finishes
                    // the entry in the tracker and releases the limiter for it.
                    ExecutionSubmission taskSubmission = createRecoveredExecution(e, accountConfig);
                    getTracker().recoverCurrentExecution(taskSubmission);
                    _executionLimiter.recoverExecution(taskSubmission);

                    // determine if this is currently running. we still want to recover currently
                    // running executions in the tracker.
                    if (!curExecIds.contains(taskSubmission.getExecutionId())) {
                        handleFailedExecution(taskSubmission,
                                new ExecutionException(ExecutionTask.ABORT_CRASHED_MSG), ExecutionRecord.Status.ABORTED);
                        continue;
                    }

                    ExecutionFuture future = recoverCurrentExecution(taskSubmission);
                    if (future != null) {
                        taskSubmission.setFuture(future);
                    }
                    getTaskQueue().recoverCurrentExecution(taskSubmission);
                    recoveredTasks.add(taskSubmission);
                } catch (Throwable t) {
                    LogUtil.warning(logger, "Failed recovering old execution " + e, t);
                }
            }
        }
        // This always runs, with an empty list when there were no entries. In that case
        // findCurrentLiveExecutions is never called.
        getTracker().cleanupExecutionTracking(recoveredTasks, accountConfig);
    }

    /**
     *
     * This can be overriden for forkers to handle the recovery of currently running executions.
     * The default returns null, which will signify a "no future available."
     *
     */
    protected ExecutionFuture recoverCurrentExecution(ExecutionSubmission taskSubmission) {
        return null;
    }

    /**
     * Returns the route to be associated with the execution task config
     * 
     * @param taskConfig
     *            The task configuration
     * @param accountConfig
     *            The account configuration
     * @param responseMode
     *            The response mode
     * @return The route to use or null if none could be determined
     */
    @Override
    public Object chooseRoute(ExecutionTaskConfig taskConfig, AccountConfig accountConfig, ResponseMode responseMode) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ExecutionFuture submit(ExecutionTaskConfig taskConfig, AccountConfig accountConfig,
                                        ResponseMode responseMode) {
        // find the route first, then submit with it
        return submit(taskConfig, accountConfig, responseMode, null, chooseRoute(taskConfig, accountConfig, responseMode));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionFuture submit(ExecutionTaskConfig taskConfig, AccountConfig accountConfig, ResponseMode responseMode,
                                  Callback callback, Object route) {
        ExecutionSubmission taskSubmission = createExecutionSubmission(taskConfig, accountConfig, responseMode,
                getExecutionDetails(taskConfig, accountConfig), callback);
        // The limiter is charged before the try block, so every exit must release it. The success
        // path releases it in finishExecution, and every failure below goes through
        // handleFailedExecution, whose cleanupExecution call releases it.
        _executionLimiter.submitExecution(taskSubmission);
        try {
            accountConfig.verifyAccountIsActive();
            createCurrentEntry(taskSubmission);
            getTracker().startExecution(taskSubmission);
            ExecutionFuture future = prepareSubmit(taskSubmission);
            taskSubmission.setFuture(future);
            getTaskQueue().submit(taskSubmission);
            return future;
        } catch (Throwable e) {

            // Any throwable from the steps above, including an inactive account, becomes a
            // finished failed future instead of propagating. A discard is reported as DISCARDED
            // and everything else as ABORTED.
            Throwable t = e;
            ExecutionRecord.Status status = ExecutionRecord.Status.ABORTED;
            if (t instanceof DiscardedExecutionException) {
                status = ExecutionRecord.Status.DISCARDED;
            } else if (t instanceof RejectedExecutionException) {
                // if we are stopping, the rejection was caused by a container shutdown.
                if (getConfig().getStatus().isStopping()) {
                    // A rejection while the container is stopping is turned into the same shutdown
                    // cancellation message that abandonLocalExecutionForStop uses. A rejection at
                    // any other time keeps its original exception.
                    t = new CancellationException(ExecutionTask.getShutdownFailureMessage(getConfig()));
                }
            }

            return handleFailedExecution(taskSubmission, t, status);
        }
    }

    @Override
    public void handleAbortedExecutionCancellation(ExecutionLocation executionDetail, String executionId) {

        // Without location details there is no account or process to report against, so nothing is
        // sent.
        if (null == executionDetail) {
            return;
        }

        logger.info("Attempting to send aborted response on cancellation for execution " + executionId + " with details " + executionDetail);

        AccountConfig accountConfig = _config.getAccountConfig(executionDetail.getAccountId());
        // The aborted response is skipped if the execution's history changed within the last 15
        // minutes (900000 ms), because that suggests it may still be active elsewhere.
        if (ExecutionHistoryPersistenceManager.getInstance().hasContentsModifiedSince(accountConfig, executionId, FIFTEEN_MINS_IN_MILLIS)) {
            logger.info("Not sending record, found recently modified files in history dir");
            return;
        }

        // A current entry for this execution and process also means the aborted response is not
        // sent.
        ExecutionEntry currentExecutionEntry = getExecutionEntry(executionId, accountConfig, executionDetail.getProcessId());
        if (currentExecutionEntry != null) {
            logger.info("Not sending record, found current entry " + currentExecutionEntry);
            return;
        }

        // The recovered config uses the process deploy directory and a time of 0L. The submission
        // built here is never added to the tracker or the limiter, and no callback is invoked;
        // only the manager is told.
        ExecutionTaskConfig taskConfig = ExecutionTaskConfig.createRecovered(executionId, accountConfig, executionDetail.getProcessId(),
                ContainerUtil.getDeployDirectory(executionDetail.getProcessId(), accountConfig), 0L);

        logger.info("Sending aborted message");
        taskConfig.setExecutionMode(ExecutionMode.NORMAL);
        taskConfig.setWorkload(Workload.GENERAL);
        taskConfig.setPersistenceHoldability(PersistenceHoldability.DEFAULT);
        ExecutionDetails details = new ExecutionDetails("Execution " + executionId, true, Workload.GENERAL, false);
        taskConfig.setExecutionDetails(details);

        ExecutionSubmission executionSubmission = new ExecutionSubmission(taskConfig, details, getConfig().getLocalHostId(), accountConfig, ResponseMode.REQUIRED,
                null);
        ExecutionResponse executionResponse = ExecutionResponse.createFailure(new ExecutionException("Unknown failure occurred"), executionSubmission,
                ExecutionRecord.Status.ABORTED);

        managerHandleFailedExecution(executionSubmission, executionResponse);
    }

    @Override
    public void handleAbortedWorkerStopRequest(ExecutionLocation workerLocation, String workerId) {
        throw new UnsupportedOperationException("Worker operations are not supported");
    }

    /**
     * Called when an execution finishes
     * 
     * @param executionId
     *            The execution identifier
     * @param response
     *            The final execution response
     */
    protected void finishExecution(String executionId, ExecutionResponse response) {
        // The task queue may replace the response, and the replaced response is the one passed to
        // the tracker and the callback.
        response = getTaskQueue().finishExecution(executionId, response);
        ExecutionSubmission taskSubmission = getTracker().finishExecution(executionId, response);
        // A null result means the tracker no longer holds the execution, so cleanup and the
        // callback are skipped. This keeps them from running twice for one execution.
        if (taskSubmission != null) {
            cleanupExecution(taskSubmission, response);
            invokeCallback(taskSubmission, response);
        }
    }

    /**
     * Called to clean up an execution submission
     * 
     * @param taskSubmission
     *            The task submission
     * @param response
     *            The final execution response
     */
    protected void cleanupExecution(ExecutionSubmission taskSubmission, ExecutionResponse response) {
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "cleanup {0} execution: {1}", new Object[] { response.getStatus(), taskSubmission });

        // The limiter is released before the entry files are updated. Both happen for every
        // finished execution, whether it succeeded or failed.
        _executionLimiter.finishExecution(taskSubmission);
        removeCurrentEntry(taskSubmission, response);
    }

    /**
     * Creates a current entry for an execution submission
     * 
     * @param taskSubmission
     *            the task submission
     * @throws IOException
     *             if an error occurs
     */
    protected void createCurrentEntry(ExecutionSubmission taskSubmission) throws IOException {
        if (shouldCreateCurrentEntry(taskSubmission)) {
            ExecutionEntry.createCurrentEntry(taskSubmission.getAccountConfig(), taskSubmission.getConfig());
        }
    }

    /**
     * Removes the current entry associated with an execution submission
     * 
     * @param taskSubmission
     *            the task submission
     * @param response
     *            The final execution response
     */
    protected void removeCurrentEntry(ExecutionSubmission taskSubmission, ExecutionResponse response) {
        if (shouldCreateCurrentEntry(taskSubmission)) {
            // aborted executions get a recovery entry, other unsuccessful ones an error entry;
            // the current entry is removed in every case.
            ExecutionRecord.Status status =
                    ObjectUtil.defaultIfNull(response.getStatus(), ExecutionRecord.Status.ABORTED);
            if (status == ExecutionRecord.Status.ABORTED) {
                ExecutionEntry.createRecoveryEntry(taskSubmission.getAccountConfig(), taskSubmission.getConfig(), logger);
                if (response.getRecord() != null) {
                    response.getRecord().setStatus(ExecutionRecord.Status.ABORTED_RECOVERING);
                    response.getRecord().setError(ABORT_RECOVERING_MSG);
                }
            } else if (status != ExecutionRecord.Status.COMPLETE && status != ExecutionRecord.Status.DISCARDED) {
                ExecutionEntry.createErrorEntry(taskSubmission.getAccountConfig(), taskSubmission.getConfig(), logger);
            }
            ExecutionEntry.removeCurrentEntry(taskSubmission.getAccountConfig(), taskSubmission.getConfig());
        }
    }

    /**
     * Determines if we should create a current/error entry for this execution
     * 
     * @param taskSubmission
     *            The task submission
     * @return True to create an execution entry
     */
    protected boolean shouldCreateCurrentEntry(ExecutionSubmission taskSubmission) {
        // createCurrentEntry and removeCurrentEntry both use this predicate, so an entry is
        // removed only when one would have been created. No entries are written when the forker is
        // read-only.
        ExecutionBehavior behavior = taskSubmission.getBehavior();
        return !isReadOnly() && behavior.isFullReporting()
                && behavior.isTrackable(ExecutionBehavior.ProcessTracking.NORMAL);
    }

    /**
     * Called during execution submission when we fail at the forker level (discard).
     * 
     * @param taskSubmission
     *            The task submission for the execution
     * @param error
     *            The failure cause
     * @return The future representing a finished execution from the container's perspective
     */
    @Override
    public ExecutionFuture handleDiscardedExecution(ExecutionSubmission taskSubmission,
                                                    DiscardedExecutionException error) {
        ExecutionResponse response = ExecutionResponse.createFailure(error, taskSubmission, ExecutionRecord.Status.DISCARDED);
        return handleDiscardedExecution(taskSubmission, response);
    }

    /**
     * Called during execution submission when we discard an execution.
     * 
     * @param taskSubmission
     *            The task submission for the execution
     * @param response
     *            The execution response
     * @return The future representing a finished execution from the container's perspective
     */
    protected ExecutionFuture handleDiscardedExecution(ExecutionSubmission taskSubmission,
                                                       ExecutionResponse response) {

        // Persistence follows the same rule as in handleFailedExecution, but an IOException here
        // is only logged.
        if (taskSubmission.getResponseMode().isReturnPersistentResults() && !isReadOnly()) {
            try {
                ExecutionHistoryPersistenceManager.getInstance().writeExecutionResponse(taskSubmission.getAccountConfig(), taskSubmission.getExecutionId(), response);
            } catch (IOException e) {
                logger.log(Level.WARNING, "An error ocurred writing response file. Execution may not be reported.", e);
            }
        }

        // Unlike handleFailedExecution, this path neither calls tracker.finishExecution nor
        // cleanupExecution. It reports to the manager and invokes the callback directly.
        taskSubmission.setDiscardedBeforeExecute(true);
        managerHandleFailedExecution(taskSubmission, response);
        invokeCallback(taskSubmission, response);
        return ExecutionManager.createFinishedFuture(response);
    }

    /**
     * Called during execution submission when we enqueue an execution.
     * 
     * @param taskSubmission
     *            The task submission for the execution
     */
    protected void handleEnqueuedExecution(ExecutionSubmission taskSubmission) {
        getManager().handleEnqueuedExecution(taskSubmission,
                ExecutionTask.createEnqueuedRecord(taskSubmission.getConfig(), taskSubmission.getAccountConfig(),
                        taskSubmission.getDetails()));
    }

    /**
     * Called when an execution fails.
     * 
     * @param taskSubmission
     *            The task submission for the execution
     * @param failure
     *            The failure cause
     * @param status
     *            The final execution status
     * @return The future representing a finished execution from the container's perspective
     */
    @Override
    public ExecutionFuture handleFailedExecution(ExecutionSubmission taskSubmission, Throwable failure,
                                                 ExecutionRecord.Status status) {
        return handleFailedExecution(taskSubmission, ExecutionResponse.createFailure(failure, taskSubmission, status));
    }

    /**
     * Called when an execution fails.
     * 
     * @param taskSubmission
     *            The task submission for the execution
     * @param response
     *            The execution response
     * @return The future representing a finished execution from the container's perspective
     */
    protected ExecutionFuture handleFailedExecution(ExecutionSubmission taskSubmission, ExecutionResponse response) {

        // A null response is reported as an ABORTED "Unknown failure occurred" so that the callers
        // below always receive a non-null response.
        if (response == null)
            response = ExecutionResponse.createFailure(new ExecutionException("Unknown failure occurred"),
                    taskSubmission, ExecutionRecord.Status.ABORTED);

        // The response file is written only when the response mode asks for persistent results and
        // the forker is not read-only. A write failure is logged and never stops the failure
        // reporting below.
        if (taskSubmission.getResponseMode().isReturnPersistentResults() && !isReadOnly()) {
            try {
                ExecutionHistoryPersistenceManager.getInstance().writeExecutionResponse(taskSubmission.getAccountConfig(), taskSubmission.getExecutionId(), response);
            } catch (Throwable t) {
                LogUtil.warning(logger, "Failed writing response file for failed execution", t);
            }
        }

        // DISCARDED responses are not passed to tracker.finishExecution. The manager,
        // cleanupExecution and the callback still run for every status, in that order.
        if (response.getStatus() != ExecutionRecord.Status.DISCARDED) {
            getTracker().finishExecution(taskSubmission.getExecutionId(), response);
        }
        managerHandleFailedExecution(taskSubmission, response);
        cleanupExecution(taskSubmission, response);
        invokeCallback(taskSubmission, response);
        return ExecutionManager.createFinishedFuture(response);
    }

    /**
     * Creates a recovered execution
     * 
     * @param entry
     *            The persistent entry associated with the recovered execution
     * @param accountConfig
     *            The account configuration associated with the recovered execution task
     * @return The newly created recovered execution
     */
    protected ExecutionSubmission createRecoveredExecution(ExecutionEntry entry, AccountConfig accountConfig) {
        File entryFile = entry.getFile();
        // The entry file's last-modified time is passed as the recovered execution's time, and no
        // deploy directory is set. The submission always uses ResponseMode.REQUIRED and has no
        // callback.
        ExecutionTaskConfig taskConfig = ExecutionTaskConfig.createRecovered(entry.getExecutionId(), accountConfig,
                entry.getProcessId(), null, entryFile.lastModified());
        ExecutionBehavior behavior = entry.getBehavior();
        taskConfig.setExecutionMode(behavior.getMode());
        taskConfig.setWorkload(behavior.getWorkload());
        taskConfig.setPersistenceHoldability(entry.getHoldability());

        // The simultaneous flag and the workload come from the persisted behavior, so the
        // recovered execution is limited the same way as the original.
        ExecutionDetails details = new ExecutionDetails("Execution " + entry.getExecutionId(),
                behavior.isAlwaysSimultaneous(), behavior.getWorkload(), false);
        taskConfig.setExecutionDetails(details);
        return createExecutionSubmission(taskConfig, accountConfig, ResponseMode.REQUIRED, details, null);
    }

    /**
     * Returns the execution details for the task configuration
     * 
     * @param taskConfig
     *            The task configuration
     * @param accountConfig
     *            The account configuration for the execution
     * @return The execution details
     */
    protected final ExecutionDetails getExecutionDetails(ExecutionTaskConfig taskConfig, AccountConfig accountConfig) {
        return taskConfig.getExecutionDetails(accountConfig, _manager);
    }

    /**
     * Creates a task submission
     * 
     * @param taskConfig
     *            The task configuration
     * @param accountConfig
     *            The account configuration for the execution
     * @param responseMode
     *            The response mode for the execution
     * @param executionDetails
     *            The execution details
     * @param callback
     *            A callback for the execution event
     * @return The newly created task submission
     */
    protected ExecutionSubmission createExecutionSubmission(ExecutionTaskConfig taskConfig, AccountConfig accountConfig,
                                                            ResponseMode responseMode, ExecutionDetails executionDetails, Callback callback) {
        return new ExecutionSubmission(taskConfig, executionDetails, getConfig().getLocalHostId(), accountConfig, responseMode, callback);
    }

    /**
     * Reports a failed execution to the manager
     * 
     * @param taskSubmission
     *            The task submission for the execution
     * @param response
     *            The execution response
     */
    protected void managerHandleFailedExecution(ExecutionSubmission taskSubmission, ExecutionResponse response) {
        getManager().handleFailedExecution(taskSubmission, response);
    }

    /**
     * Abandons a cancelled (local) execution by failing it
     * 
     * @param taskSubmission
     *            The execution submission to abandon
     */
    protected void abandonLocalCancelledExecution(ExecutionSubmission taskSubmission) {
        logger.warning("Abandoning cancelled execution " + taskSubmission);
        String msg = "Cancelled process has been abandoned";
        // This assumes the future is non-null; purgeLocalCancelledExecutions only calls it for a
        // non-null, cancelled future. Example: a reason of "timeout" gives "Cancelled process has
        // been abandoned: timeout".
        String cancelReason = taskSubmission.getFuture().getCancellationReason();
        if (!StringUtil.isBlank(cancelReason)) {
            msg += ": " + cancelReason;
        }
        handleFailedExecution(taskSubmission, new CancellationException(msg), ExecutionRecord.Status.ABORTED);
    }

    /**
     * Cancels a local execution for shutdown and fails it
     * 
     * @param taskSubmission
     *            The execution submission to abandon
     */
    protected void abandonLocalExecutionForStop(ExecutionSubmission taskSubmission) {
        logger.warning("Forcing stop for execution " + taskSubmission);
        String msg = ExecutionTask.getShutdownFailureMessage(getConfig());
        ExecutionFuture future = taskSubmission.getFuture();
        // recovered executions may not have a future
        if (future != null) {
            // Recovered executions have no future to cancel, but they are still failed as ABORTED
            // with the shutdown message.
            future.cancel(true, msg);
        }
        handleFailedExecution(taskSubmission, new CancellationException(msg),
                ExecutionRecord.Status.ABORTED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLocalExecutionCount() {
        return getTracker().getExecutionCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLocalExecutionCount(AccountConfig accountConfig) {
        return getTracker().getExecutionCount(accountConfig);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLocalExecutionEstimatedCount() {
        return getTracker().getExecutionEstimatedCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLocalRunningWorkersCount() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ExecutionInfo> getLocalExecutions() {
        return Collections.unmodifiableList(getTracker().getExecutions());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ExecutionInfo> getLocalExecutions(AccountConfig account) {
        return Collections.unmodifiableList(getTracker().getExecutions(account));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionInfo getLocalExecution(String executionId) {
        return getTracker().getExecution(executionId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionStatsBean getLocalStats() {
        return getTracker().getStats();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetLocalStats() {
        getTracker().resetStats();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxRunningExecutions() {
        return getTaskQueue().getMaxRunningExecutions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxRunningExecutions(int newMaxRunningExecutions) {
        getTaskQueue().setMaxRunningExecutions(newMaxRunningExecutions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxQueuedExecutions() {
        return getTaskQueue().getMaxQueuedExecutions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxQueuedExecutions(int newMaxQueuedExecutions) {
        getTaskQueue().setMaxQueuedExecutions(newMaxQueuedExecutions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getQueuedExecutionTimeout() {
        return getTaskQueue().getQueuedExecutionTimeout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQueuedExecutionTimeout(long newQueuedExecutionTimeout) {
        getTaskQueue().setQueuedExecutionTimeout(newQueuedExecutionTimeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getQueuedExecutionCount() {
        return getTaskQueue().getQueuedExecutionCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getQueuedExecutionEstimatedCount() {
        return getTaskQueue().getQueuedExecutionEstimatedCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRunningExecutionCount() {
        return getTaskQueue().getRunningExecutionCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRunningExecutionEstimatedCount() {
        return getTaskQueue().getRunningExecutionEstimatedCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionQueueStatsBean getExecutionQueueStats() {
        return getTaskQueue().getExecutionQueueStats();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetExecutionQueueStats() {
        getTaskQueue().resetExecutionQueueStats();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLocalIdle() {
        // The forker is idle exactly when the tracker holds no executions, queued or running.
        return !getTracker().hasExecutions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void waitForLocalIdle(long waitTime) throws InterruptedException, TimeoutException {
        getTracker().waitForExecutions(waitTime);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void purgeLocalCancelledExecutions() {
        for (ExecutionSubmission taskSubmission : getTracker().getExecutions()) {
            ExecutionFuture future = taskSubmission.getFuture();
            // Cancelled executions that never reached a finished state are failed here, so that
            // they are removed from the tracker and release their limiter slot.
            if (null != future && future.isCancelled()) {
                abandonLocalCancelledExecution(taskSubmission);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void runMaintenanceTasks() {
        _executionLimiter.runMaintenanceTasks();
    }

    /**
     * Invokes the callback associated with an execution submission
     * 
     * @param taskSubmission
     *            The task submission
     * @param response
     *            The execution response
     */
    private static void invokeCallback(ExecutionSubmission taskSubmission, ExecutionResponse response) {
        if (taskSubmission.getCallback() != null) {
            taskSubmission.getCallback().finishExecution(taskSubmission, response);
        }
    }

    /**
     * Returns the task queue associated with the forker
     * 
     * @return the task queue
     */
    protected abstract TaskQueue getTaskQueue();

    /**
     * Called when preparing to submit a task submission
     */
    protected abstract ExecutionFuture prepareSubmit(ExecutionSubmission taskSubmission);

    /**
     * Called during recoverCurrentExecutions to retrieve all currently running executions
     * 
     * @return A collection of all currently running execution identifiers
     */
    protected abstract Set<String> findCurrentLiveExecutions(AccountConfig config);

    private static ExecutionEntry getExecutionEntry(String executionId, AccountConfig accountConfig, String processId) {
        // Only entries with a matching process id are searched, and the execution id must match
        // exactly. executionId must be non-null; a null result means no current entry.
        List<ExecutionEntry> entries = ExecutionEntry.getCurrentEntries(accountConfig, ExecutionEntry.filter().setProcessId(processId));
        if (!CollectionUtil.isEmpty(entries)) {
            for (ExecutionEntry entry : entries) {
                if (executionId.equals(entry.getExecutionId())) {
                    return entry;
                }
            }
        }
        return null;
    }
}
