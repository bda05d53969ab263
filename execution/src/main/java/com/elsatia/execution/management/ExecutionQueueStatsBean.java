package com.elsatia.execution.management;

import java.util.Date;

/**
 * A read-only execution queue stats bean represents the current execution queue state.
 * <p>
 * Note: the {@link #getAvgWaitTime()} and {@link #getMaxWaitTime()} represent the
 * (current) queue-wait time for any queued executions.  Executions which were queued and 
 * subsequently finished are not included in the averages (so as the executions finish 
 * running, they will be removed from the average calculations).  In short, these values must
 * not be used to display information about any finished execution-queue times.
 *
 * @see ExecutionManagerMXBean#getExecutionQueueStats()
 */
public interface ExecutionQueueStatsBean {
    /**
     * Returns the average execution queue-wait time (in milliseconds).  Note that
     * queued executions which have subsequently started running (or which have
     * finished) are not included in the average (i.e. the averages represent current
     * execution queues only). 
     * 
     * @return the average queue-wait time (in milliseconds) for any currently queued executions
     */
    long getAvgWaitTime();
    
    /**
     * Returns the total task count (since the last time these statistics were reset).
     * The task count includes both tasks that were run and tasks that were rejected.  
     * <p>
     * For the running/accepted tasks, this is often the sum of the task-queue(s).  
     * Also note that the total task count is a constantly increasing number 
     * (and it may equal {@link Integer#MAX_VALUE} if enough tasks have been queued).
     * 
     * @return the total task count (the sum of running tasks and rejected tasks)
     */
    int getTaskCount();
    
    /**
     * Returns the maximum ('peak') queue-wait time for the queue (in milliseconds).  Note that
     * queued executions which have subsequently started running (or which have
     * finished) are not included in the maximum queue-wait time.
     * 
     * @return the maximum queue-wait time for any currently queued executions
     */
    long getMaxWaitTime();
    
    /**
     * Returns the date when these statistics were last reset ({@link ExecutionManagerMXBean#resetExecutionQueueStats()}).
     * 
     * @return the date of the last reset
     */
    Date getLastResetTime();
}
