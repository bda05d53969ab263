package com.elsatia.execution.management;

import com.elsatia.execution.ExecutionInfo;
import com.elsatia.util.management.DisplayInfo;
import com.elsatia.util.management.OperationDisplayInfo;
import com.elsatia.util.management.ParameterDisplayInfo;
import com.elsatia.util.management.ServiceMXBean;

import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.management.MXBean;

/**
 * An MXBean that provides management and monitoring of the ExecutionManagerService.
 */
@MXBean
@DisplayInfo("The execution manager for the container")
public interface ExecutionManagerMXBean extends ServiceMXBean {
    /**
     * Returns <code>true</code> if there are no executions running on this host, <code>false</code> otherwise
     *
     * @return <code>true</code> if there are no executions running on this host, <code>false</code> otherwise
     */
    boolean isLocalIdle();

    /**
     * The number of executions running on this node.
     *
     * @return a non-negative int representing the count of local executions
     */
    int getLocalExecutionCount();

    /**
     * The number of executions for a given (client) account running on this node or 0 (if the account is unknown to this node).
     *
     * @param accountId the account id
     * @return a non-negative int representing the count of local executions
     */
    @OperationDisplayInfo(value = "The number of executions currently running for an account", impact = MBeanOperationInfo.INFO)
    int getLocalExecutionCount(String accountId);

    /**
     * Returns a count of the number of worker threads that have a local task assigned
     *
     * @return a non-negative int representing the count of running workers
     */
    int getLocalRunningWorkersCount();

    /**
     * Finds currently running local executions
     *
     * @return a list of local running executions
     */
    List<ExecutionInfo> getLocalExecutions();

    /**
     * Returns the maximum count of (concurrent) running executions allowed - when the maximum has been reached,
     * any additional execution requests are queued (until a future running execution completes).
     * <p>  
     * Any number <= 0 (zero or negative) means there is no maximum, i.e. unlimited.
     * 
     * @return the maximum count of concurrent running executions, or <= 0 meaning unlimited concurrent running executions
     */
    @DisplayInfo("The maximum number of running executions to allow (any number <= 0 means no maximum)")
    int getMaxRunningExecutions();
    
    /**
     * Sets the maximum count of (concurrent) running executions allowed - when the maximum has been reached,
     * any additional execution requests are queued (until a future running execution completes).
     * <p>  
     * Any number <= 0 (zero or negative) means unlimited concurrency, e.g. there is no maximum concurrent limit.
     * 
     * @param maxRunningExecutions the maximum count of concurrent running executions
     */
    void setMaxRunningExecutions(int maxRunningExecutions);

    /**
     * Returns the maximum count of queued (i.e. waiting) executions allowed - when the maximum has been reached,
     * any additional execution requests are simply rejected (until one of the running executions completes).
     * <p>  
     * Any number <= 0 (zero or negative) means there is no maximum, e.g. unlimited.
     * 
     * @return the maximum count of queued executions, or <= 0 meaning no maximum, e.g. unlimited
     */
    @DisplayInfo("The maximum number of queued executions to allow (any number <= 0 means no maximum)")
    int getMaxQueuedExecutions();
    
    /**
     * Sets the maximum count of queued (i.e. waiting) executions allowed - when the maximum has been reached,
     * any additional execution requests are simply rejected (until one of the running executions completes).
     * <p>  
     * Any number <= 0 (zero or negative) means there is no maximum, e.g. unlimited.
     * 
     * @param maxQueuedExecutions the maximum count of queued executions, or <= 0 meaning no maximum, e.g. unlimited
     */
    void setMaxQueuedExecutions(int maxQueuedExecutions);

    /**
     * Gets the timeout interval (in milliseconds), which an execution can remain queued
     * (waiting to be run).  Zero (0) means that no timeout is used.
     *
     * @return the timeout interval, in milliseconds, or zero (0) if there is no timeout          
     */
    @DisplayInfo("The timeout for a queued execution, in milliseconds")
    long getQueuedExecutionTimeout();
    
    /**
     * Sets the timeout interval (in milliseconds), which an execution can remain queued
     * (waiting to be run).  Zero (0) means that no timeout is used.
     * 
     * @param queuedExecutionTimeout the timeout interval, in milliseconds, or zero (0) if no timeout
     */
    void setQueuedExecutionTimeout(long queuedExecutionTimeout);
    
    /**
     * The number of executions currently in the queue waiting to be executed;  
     * This is returned as an estimated count - i.e. the current count of queued items, as opposed to 
     * executions which remain queued (e.g. from one moment or state to another). 
     *  
     * @return the estimated number of queued executions
     */
    @DisplayInfo("The number of executions currently in the queue waiting to be executed")
    int getQueuedExecutionCount();
    
    /**
     * The estimated number of executions currently in the queue waiting to be executed.
     * 
     * @return the estimated number of queued executions
     */
    @DisplayInfo("The estimated number of executions currently in the queue waiting to be executed")
    int getQueuedExecutionEstimatedCount();
    
    /**
     * The number of executions currently running.  
     * Since this is returned as an estimated count - i.e. the current count of running items, 
     * as opposed to executions which remain running -- some or all of the returned count may actually 
     * unreliable, meaning that they may not be currently executing (i.e. the count of executions
     * is more dependent on how often it is measured, and less on whether any measured execution
     * remains running over a period of time). 
     *
     * @return the estimated number of running executions
     */
    @DisplayInfo("The number of executions currently executing")
    int getRunningExecutionCount();

    /**
     * The estimated number of executions currently running.
     * Since this is returned as an estimated count - i.e. the current count of running items,
     * as opposed to executions which remain running -- some or all of the returned count may actually
     * unreliable, meaning that they may not be currently executing (i.e. the count of executions
     * is more dependent on how often it is measured, and less on whether any measured execution
     * remains running over a period of time).
     *
     * @return the estimated number of running executions
     */
    @DisplayInfo("The estimated number of executions currently executing")
    int getRunningExecutionEstimatedCount();
    
    /**
     * Returns the current execution queue statistics (since first container startup or
     * the last call to {@link #resetExecutionQueueStats()}).  
     * 
     * @return ExecutionQueueStatsBean the current execution queue statistics
     */
    @DisplayInfo("The current execution queue statistics (since restart or the last reset)")
    ExecutionQueueStatsBean getExecutionQueueStats();

    /**
     * Resets the execution queue statistics, meaning that values originally returned from 
     * {@link #getExecutionQueueStats()} are reset (but not necessarily set entirely to zero).
     */
    @OperationDisplayInfo(value = "Resets the execution queue statistics", impact = MBeanOperationInfo.ACTION_INFO)
    void resetExecutionQueueStats();
    
    /**
     * Cancels a matching execution or some number of child/nested executions, 
     * using the default cancellation reason.
     * 
     * @param executionId a non-null executionId string
     * @return <code>false</code> if the execution could not be cancelled, <code>true</code> otherwise
     */
    @OperationDisplayInfo(value = "Cancels the execution with the given id (where the execution may possibly not be local to this computer)."
    		+ "  Returns 'false' if the execution could not be cancelled, 'true' otherwise", impact = MBeanOperationInfo.ACTION)
    boolean cancelExecution(@ParameterDisplayInfo(value = "The target executionId", name = "executionId") String executionId);    

    /**
     * Cancels a matching execution or some number of child/nested executions, 
     * using the given cancellation reason.
     * 
     * @param executionId a non-null executionId string
     * @return <code>false</code> if the execution could not be cancelled, <code>true</code> otherwise
     */
    @OperationDisplayInfo(value = "Cancels the execution with the given id (where the execution may possibly not be local to this computer)."
    		+ "  Returns 'false' if the execution could not be cancelled, 'true' otherwise", impact = MBeanOperationInfo.ACTION)
    boolean cancelExecution(@ParameterDisplayInfo(value = "The target executionId", name = "executionId") String executionId,
    		@ParameterDisplayInfo(value = "The cancellation reason", name = "reason") String reason);    
    
    /**
     * Cancels a matching LOCAL execution.
     *
     * @param executionId a non-null executionId string
     * @return <code>false</code> if the execution could not be cancelled, <code>true</code> otherwise
     */
    @OperationDisplayInfo(value = "Cancels the local execution with the given id."
    		+ "  Returns 'false' if the execution could not be cancelled, 'true' otherwise", impact = MBeanOperationInfo.ACTION)
    boolean cancelLocalExecution(@ParameterDisplayInfo(value = "The target executionId", name = "executionId") String executionId);    

    /**
     * Cancels a matching LOCAL execution.
     *
     * @param executionId a non-null executionId string
     * @param reason a reason string (reason string must not be null)
     * @return <code>false</code> if the execution could not be cancelled, <code>true</code> otherwise
     */
    @OperationDisplayInfo(value = "Cancels the local execution with the given id."
    		+ "  Returns 'false' if the execution could not be cancelled, 'true' otherwise", impact = MBeanOperationInfo.ACTION)
    boolean cancelLocalExecution(@ParameterDisplayInfo(value = "The target executionId", name = "executionId") String executionId,
    		@ParameterDisplayInfo(value = "The cancellation reason", name = "reason") String reason);

    /**
     * Cancel any executions for a LOCAL executions (i.e. running on this node).
     * 
     * @param accountId a non-null accountId string
     * @param reason a reason string (reason string must not be null)
     */
    @OperationDisplayInfo(value = "Cancel an account's processes that are running locally on this node.",
    		impact = MBeanOperationInfo.ACTION)
    void cancelLocalExecutions(@ParameterDisplayInfo(value = "The target accountId", name = "accountId") String accountId,
    		@ParameterDisplayInfo(value = "The cancellation reason", name = "reason") String reason) throws Exception;    
    
    /**
     * Cancel any executions for an account that are running somewhere within this cluster of nodes
     *
     * @param accountId a non-null accountId string
     * @param reason a reason string (reason string must not be null)
     */
    @OperationDisplayInfo(value = "Cancel all account processes that are running within this cluster.",
    		impact = MBeanOperationInfo.ACTION)
    void cancelExecutions(@ParameterDisplayInfo(value = "The target accountId", name = "accountId") String accountId,
                                  @ParameterDisplayInfo(value = "The cancellation reason", name = "reason") String reason) throws Exception;    
    
    /**
     * Stops a matching Atom Worker.
     *
     * @param workerId a non-null workerId string
     * @return <code>false</code> if the worker could not be stopped, <code>true</code> otherwise
     */
    @OperationDisplayInfo(value = "Stops the Atom Worker with the given id (where the worker may possibly not be local to this computer)."
    		+ "  Returns 'false' if the worker could not be stopped, 'true' otherwise", impact = MBeanOperationInfo.ACTION)
    boolean stopWorker(@ParameterDisplayInfo(value = "The target workerId", name = "workerId") String workerId);    

    /**
     * Stops a matching Atom Worker.
     *
     * @param workerId a non-null workerId string
     * @return <code>false</code> if the worker could not be stopped, <code>true</code> otherwise
     */
    @OperationDisplayInfo(value = "Stops the Atom Worker with the given id (where the worker may possibly not be local to this computer)."
    		+ "  Returns 'false' if the worker could not be stopped, 'true' otherwise", impact = MBeanOperationInfo.ACTION)
    boolean stopWorker(@ParameterDisplayInfo(value = "The target workerId", name = "workerId") String workerId,
    		@ParameterDisplayInfo(value = "The cancellation reason", name = "reason") String reason);

    /**
     * Abandons any "cancelled" executions that are still "running" on this node.
     */
    @OperationDisplayInfo(value = "Abandon any local executions which have been cancelled but have not yet completed.",
            impact = MBeanOperationInfo.ACTION)
    void purgeLocalCancelledExecutions();

    /**
     * Finds the oldest 'numExecs' local process executions.
     *
     * @param numExecs max number of ExecutionInfo objects to return
     * @return list of oldest local executions (limited by 'numExecs')
     */
    @OperationDisplayInfo(value = "Finds the oldest 'numExecs' process executions (ordered from oldest to newest)", impact = MBeanOperationInfo.INFO)
    List<ExecutionInfo> findOldestLocalExecutions(@ParameterDisplayInfo(value = "Maximum amount of executions to return", name = "numExecs") int numExecs);
    
    /**
     * Gets the local execution statistics (since the last service startup or the last call to {@link #resetStats()} ).
     * 
     * @return ExecutionStatsBean the execution statistics
     */
    ExecutionStatsBean getStats();

    /**
     * Resets the local execution statistics (resetting counters but not 
     * resetting currently running executions).
     */
    void resetStats();
    
    /**
     * Gets the average execution time (in seconds) for currently running local executions.
     * 
     * @return the current local average execution time in the last 15 minutes
     */
    @OperationDisplayInfo(value = "Average process execution time in seconds for the last (15 minutes)", impact = MBeanOperationInfo.INFO)
    double getAverageExecutionTime();
    
    /**
     * Gets the average execution queue time (in seconds) for currently running local executions.
     * 
     * @return the current local average execution queue time in the last 15 minutes
     */
    @OperationDisplayInfo(value = "Average process queue time in seconds for the last (15 minutes)", impact = MBeanOperationInfo.INFO)
    double getAverageExecutionQueueTime();

    /**
     * Stops all matching workers using the provided reason
     *
     * @param reason a reason string (reason string must not be null)
     */
    @OperationDisplayInfo(value = "Stops all the local atom workers.", impact = MBeanOperationInfo.ACTION)
    void stopLocalWorkers(String reason);
}
