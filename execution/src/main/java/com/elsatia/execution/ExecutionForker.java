package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.execution.management.ExecutionQueueStatsBean;
import com.elsatia.execution.management.ExecutionStatsBean;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

/**
 * Entry point for running executions on this node. It submits and routes execution tasks, tracks
 * local executions and their workers, enforces the running and queued limits, and forwards or
 * performs cancel and stop requests.
 */
public interface ExecutionForker
{
    /**
     * @param manager
     * @param executor
     */
    void init(ExecutionManager manager, ExecutorService executor);


    /**
     * @param currentEntries
     * @param accountConfig
     */
    void recoverCurrentExecutions(List<ExecutionEntry> currentEntries, AccountConfig accountConfig);


    /**
     * Starts the forker's processing. Call it after init.
     */
    void start();


    /**
     * @param accountConfig
     */
    void startAccountServices(AccountConfig accountConfig);


    /**
     * Stops the forker's processing. It is the counterpart of start.
     */
    void stop();


    /**
     * @param taskConfig
     * @param accountConfig
     * @param responseMode
     * @return ExecutionFuture
     */
    ExecutionFuture submit(ExecutionTaskConfig taskConfig, AccountConfig accountConfig,
            ResponseMode responseMode);

    /**
     * @return local execution count
     */
    int getLocalExecutionCount();


    /**
     * @param accountConfig
     * @return local execution count for given account
     */
    int getLocalExecutionCount(AccountConfig accountConfig);


    /**
     * @return local execution estimated count
     */
    int getLocalExecutionEstimatedCount();

    
    /**
     * @return local running worker count
     */
    int getLocalRunningWorkersCount();


    /**
     * @return local execution stats
     */
    ExecutionStatsBean getLocalStats();


    /**
     * reset local execution stats
     */
    void resetLocalStats();


    /**
     * @return local execution snapshots
     */
    List<ExecutionInfo> getLocalExecutions();


    /**
     * @param accountConfig
     * @return local execution snapshots
     */
    List<ExecutionInfo> getLocalExecutions(AccountConfig accountConfig);


    /**
     * @param executionId
     * @return local execution snapshot found for given id
     */
    ExecutionInfo getLocalExecution(String executionId);


    /**
     * @return number of queued executions
     */
    int getQueuedExecutionCount();


    /**
     * @return estimated count
     */
    int getQueuedExecutionEstimatedCount();


    /**
     * Gets the number of executions that are running on the node.
     * 
     * @return The number of executions running on the node.
     */
    public int getRunningExecutionCount();


    /**
     * Estimates the number of executions that are running on the node.
     * 
     * @return The estimate the number of executions running on the node.
     */
    public int getRunningExecutionEstimatedCount();


    /**
     * Gets the maximum number of running executions that the node can handle.
     * 
     * @return The maximum number of running executions that the node can handle.
     */
    int getMaxRunningExecutions();


    /**
     * Sets the maximum number of running executions that the node can handle.
     * 
     * @param maxRunningExecutions
     *            The maximum number of running executions that the node can handle.
     */
    void setMaxRunningExecutions(int maxRunningExecutions);


    /**
     * Gets the maximum number of queued executions that the node can handle.
     * 
     * @return The maximum number of queued executions that the node can handle.
     */
    int getMaxQueuedExecutions();


    /**
     * Sets the maximum number of queued executions that the node can handle.
     * 
     * @param maxQueuedExecutions
     *            The maximum number of queued executions that the node can handle.
     */
    void setMaxQueuedExecutions(int maxQueuedExecutions);


    /**
     * Gets the number of milliseconds that the node will wait for an execution to start before considering it timed
     * out.
     * 
     * @return The number of milliseconds that the node will wait for an execution, is considered time out and not
     *         started in the queue.
     */
    long getQueuedExecutionTimeout();


    /**
     * Sets the number of milliseconds that the node will wait for an execution to start before considering it timed
     * out.
     * 
     * @param queuedExecutionTimeoutMillis
     *            The number of milliseconds that the node will wait for an execution, is considered time out and not
     *            started in the queue.
     */
    void setQueuedExecutionTimeout(long queuedExecutionTimeoutMillis);


    /**
     * Gets the current status of the local execution queue.
     * 
     * @return
     */
    ExecutionQueueStatsBean getExecutionQueueStats();


    /**
     * Resets the current status of the local execution queue.
     * 
     */
    void resetExecutionQueueStats();

    /**
     * request cancel for given execution and optional location
     * 
     * @param executionId
     * @param reason
     * @param location
     * @return forwarded flag
     */
    boolean cancelExecution(String executionId, String reason, ExecutionLocation location);


    /**
     * best effort local cancel for given execution and optional location
     * 
     * @param executionId
     * @param reason
     * @param location
     * @return cancelled flag
     */
    boolean cancelLocalExecution(String executionId, String reason, ExecutionLocation location);


    /**
     * best effort local cancel for all executions
     * 
     * @param accountConfig
     * @param message
     * @return local executions cancelled
     */
    List<ExecutionInfo> cancelLocalExecutions(AccountConfig accountConfig, String message);


    /**
     * Best effort cancel for all executions.
     * 
     * @param accountConfig
     *            If not null, only executions for this account will be cancelled.
     * @param cancelMessage
     *            Message to use when cancelling the executions.
     * @return List of execution IDs that were cancelled.
     */
    List<String> cancelExecutions(AccountConfig accountConfig, String cancelMessage);


    /**
     * request worker stop
     * 
     * @param workerId
     * @param reason
     * @param location
     * @return forwarded flag
     */
    boolean stopWorker(String workerId, String reason, ExecutionLocation location);


    /**
     * best effort local worker stop
     * 
     * @param executionId
     * @param reason
     * @param location
     * @return stopped flag
     */
    boolean stopLocalWorker(String executionId, String reason, ExecutionLocation location);

    /**
     * request stop for all local workers
     * 
     * @param reason
     */
    void stopLocalWorkers(String reason);

    /**
     * @return true if there are no running execution on this node, false otherwise
     */
    boolean isLocalIdle();


    /**
     * @param timeout
     * @throws InterruptedException
     * @throws TimeoutException
     */
    void waitForLocalIdle(long timeout) throws InterruptedException, TimeoutException;


    /**
     * Drops local bookkeeping for executions that were cancelled on this node.
     */
    void purgeLocalCancelledExecutions();


    /**
     * Periodic housekeeping hook for the forker.
     */
    void runMaintenanceTasks();


    /**
     * 
     * ExecutionLimiter
     * 
     */
    public interface ExecutionLimiter
    {
        /**
         * Notify the limiter that an execution was submitted and needs a slot.
         * 
         * @param taskSubmission
         * @throws ExecutionLimitException
         */
        void submitExecution(ExecutionSubmission taskSubmission) throws ExecutionLimitException;


        /**
         * Notify the limiter that an execution was recovered and added the running task tracker through the recover
         * method.
         * 
         * @param taskSubmission
         */
        void recoverExecution(ExecutionSubmission taskSubmission);


        /**
         * Notify the limiter that an execution is finished and the resources being used should be freed.
         * 
         * @param taskSubmission
         */
        void finishExecution(ExecutionSubmission taskSubmission);


        /**
         * Get the number of executions the limiter can accept.
         * 
         * @param taskSubmission
         *            The submission for which the capacity is to be determined.
         * @return The number of executions that can be accepted.
         */
        int capacity(ExecutionSubmission taskSubmission);


        /**
         * Periodic housekeeping hook for the limiter.
         */
        void runMaintenanceTasks();

        /**
         * 
         * NoExecutionLimiter
         * 
         */
        public static class NoExecutionLimiter
                implements ExecutionForker.ExecutionLimiter
        {
            /**
             * Never throws ExecutionLimitException, so no submission is ever rejected by this
             * limiter.
             */
            @Override
            public void submitExecution(ExecutionSubmission taskSubmission)
            {}


            /**
             * Keeps no count, so recovered executions take no slot.
             */
            @Override
            public void recoverExecution(ExecutionSubmission taskSubmission)
            {}


            /**
             * Keeps no count, so finish calls need not pair with submit or recover calls.
             */
            @Override
            public void finishExecution(ExecutionSubmission taskSubmission)
            {}


            /**
             * Reports unlimited capacity for every submission, including null.
             */
            @Override
            public int capacity(ExecutionSubmission taskSubmission)
            {
                // Integer.MAX_VALUE stands for "unbounded". Adding anything to it wraps to a
                // negative int, so callers must compare against it rather than sum it.
                return Integer.MAX_VALUE;
            }


            /**
             * This limiter has no state, so there is nothing to maintain.
             */
            @Override
            public void runMaintenanceTasks()
            {}
        }
    }

    /**
     * 
     * Callback
     * 
     */
    public interface Callback
    {
        /**
         * Called by a queue to notify the state of the submitted request.
         * 
         * @param taskSubmission
         * @param response
         */
        void finishExecution(ExecutionSubmission taskSubmission, ExecutionResponse response);
    }

    /**
     * 
     * ExecutionTaskTracker
     * 
     */
    public interface TaskTracker
    {
        /**
         * Starts tracking. It pairs with stop.
         */
        void start();


        /**
         * Stops tracking. It pairs with start.
         */
        void stop();


        /**
         * Cleans up the tracking of the given execution records.
         * 
         * @param executionRecords
         *            The executionRecords that were loaded from the database during startup.
         * @param accountConfig
         */
        void cleanupExecutionTracking(List<ExecutionSubmission> executionRecords, AccountConfig accountConfig);

        
        /**
         * @param taskSubmission
         */
        void recoverCurrentExecution(ExecutionSubmission taskSubmission);

        
        /**
         * @param taskSubmission
         */
        void startExecution(ExecutionSubmission taskSubmission);


        /**
         * @param executionId
         * @return ExecutionSubmission
         */
        ExecutionSubmission getExecution(String executionId);
        

        /**
         * @return execution count
         */
        int getExecutionCount();
        
        
        /**
         * @return execution estimated count
         */
        int getExecutionEstimatedCount();


        /**
         * @param accountConfig
         * @return local execution count for account
         */
        int getExecutionCount(AccountConfig accountConfig);


        /**
         * @return execution stats
         */
        ExecutionStatsBean getStats();


        /**
         * Resets the execution stats.
         */
        void resetStats();


        /**
         * @return a list of all tracked executions
         */
        List<ExecutionSubmission> getExecutions();


        /**
         * @param accountConfig
         * @return a list of tracked executions for given account
         */
        List<ExecutionSubmission> getExecutions(AccountConfig accountConfig);


        /**
         * @param executionId
         * @param response
         * @return finished execution or null
         */
        ExecutionSubmission finishExecution(String executionId, ExecutionResponse response);
        
        /**
         * Removes no execution by itself. It takes only the id, with no response.
         */
        void ignoreExecution(String executionId);

        /**
         * @return boolean
         */
        boolean hasExecutions();


        /**
         * @param timeout
         * @throws InterruptedException
         * @throws TimeoutException
         */
        void waitForExecutions(long timeout) throws InterruptedException, TimeoutException;


        /**
         * record a discarded execution
         */
        void trackDiscardedExecution();
    }

    /**
     * TaskQueue
     * 
     * Queue of execution which submits them for execution in an executor service.
     */
    public interface TaskQueue
    {
        /**
         * @return number of executions in the queue
         */
        int getQueuedExecutionCount();
        
        /**
         * @return
         */
        List<ExecutionInfo> getQueuedExecutions();


        /**
         * @return estimated count
         */
        int getQueuedExecutionEstimatedCount();


        /**
         * Gets the maximum number of running executions that the queue can handle.
         * 
         * @return The maximum number of running executions that the queue can handle.
         */
        int getMaxRunningExecutions();


        /**
         * Sets the maximum number of running executions that the queue can handle.
         * 
         * @param maxRunningExecutions
         *            The maximum number of running executions that the queue can handle.
         */
        void setMaxRunningExecutions(int maxRunningExecutions);


        /**
         * Gets the maximum number of queued executions that the queue can handle.
         * 
         * @return The maximum number of queued executions that the queue can handle.
         */
        int getMaxQueuedExecutions();


        /**
         * Sets the maximum number of queued executions that the queue can handle.
         * 
         * @param maxQueuedExecutions
         *            The maximum number of queued executions that the queue can handle.
         */
        void setMaxQueuedExecutions(int maxQueuedExecutions);


        /**
         * Gets the number of milliseconds that the queue will wait for an execution to start before considering it
         * timed out.
         * 
         * @return The number of milliseconds that the queue will wait for an execution, is considered time out and not
         *         started in the queue.
         */
        long getQueuedExecutionTimeout();


        /**
         * Sets the number of milliseconds that the queue will wait for an execution to start before considering it
         * timed out.
         * 
         * @param queuedExecutionTimeoutMillis
         *            The number of milliseconds that the queue will wait for an execution, is considered time out and
         *            not started in the queue.
         */
        void setQueuedExecutionTimeout(long queuedExecutionTimeoutMillis);


        /**
         * Gets the number of executions that are running on the queue.
         * 
         * @return The number of executions running on the queue.
         */
        int getRunningExecutionCount();


        /**
         * Estimates the number of executions that are running on the queue.
         * 
         * @return The estimate the number of executions running on the queue.
         */
        int getRunningExecutionEstimatedCount();


        /**
         * Gets the current status of this execution queue.
         * 
         * @return
         */
        ExecutionQueueStatsBean getExecutionQueueStats();


        /**
         * Resets the current status of this execution queue.
         * 
         */
        void resetExecutionQueueStats();

        /**
         * Starts the queue. Submissions are made to an executor service, per the type comment.
         */
        void start();


        /**
         * Stops the queue. It pairs with start.
         */
        void stop();


        /**
         * @param taskSubmission
         */
        void recoverCurrentExecution(ExecutionSubmission taskSubmission);


        /**
         * @param taskSubmission
         */
        void submit(ExecutionSubmission taskSubmission);


        /**
         * Called when an execution is finished being processed.
         * 
         * @param executionId
         *            The executionId for the completed execution.
         * @param response
         *            The response from the execution.
         * @return ExecutionResponse
         */
        ExecutionResponse finishExecution(String executionId, ExecutionResponse response);


    }

    /**
     * 
     * ExecutionResponseMode
     * 
     */
    public enum ResponseMode
    {
        /** no persistent store required */
        NONE,
        /** persistent store required */
        REQUIRED,
        /** local persistent store is used, but not shared */
        LOCAL_ONLY;

        /**
         * @return returnResults
         */
        public boolean isReturnResults()
        {
            // NONE is the only mode that returns no results. REQUIRED and LOCAL_ONLY both return
            // true here.
            return (this != NONE);
        }


        /**
         * @return persistent results required
         */
        public boolean isReturnPersistentResults()
        {
            // Only REQUIRED needs shared persistent results. LOCAL_ONLY returns results but
            // reports false here.
            return (this == REQUIRED);
        }


        /**
         * REQUIRED becomes LOCAL_ONLY, else return this
         * 
         * @return adjusted response mode
         */
        public ResponseMode toLocalOnly()
        {
            // Idempotent: NONE and LOCAL_ONLY map to themselves, so calling this twice gives the
            // same mode as calling it once.
            return (this == REQUIRED) ? LOCAL_ONLY : this;
        }
    }

}
