package com.elsatia.execution.management;

import com.elsatia.execution.ExecutionTaskConfig;

import java.util.Date;
import java.util.Map;

/**
 * A read-only execution stats bean which represents a snapshot of the
 * execution statistics since the service was started.
 *
 * @see ExecutionManagerMXBean#getStats()
 */
public interface ExecutionStatsBean {
    /**
     * Returns the current count of (running) local task executions for this host.
     *
     * @return the local execution count
     */
    int getLocalExecutionCount();
    
    /**
     * Returns the current count of (running) local task executions for this host, 
     * by source (i.e. on-demand, scheduled or listened).
     *
     * @return the local execution counts by source
     */
    Map<ExecutionTaskConfig.Source, Integer> getLocalExecutionCountsBySource();

    /**
     * Returns the date on which these statistics were last reset (via {@link ExecutionManagerMXBean#resetStats()}).
     * If they have never been reset, then this date will be the date when the statistics
     * were created (i.e. the stats bean was created).
     *
     * @return the date on which these statistics were last reset
     */
    Date getLastResetTime();
    
    /**
     * Returns the last reset (total) clock counter for the local executions.
     * <p>
     * This method returns a total running time for all the running
     * executions, and is computed by taking the ({@link System#nanoTime()}) start
     * time of each execution and subtracting the start time from the current system time ({@link System#nanoTime()}).
     * 
     * @return the local execution time sum, representing the sum of running times for all the current local executions
     */
    long getLocalExecutionTime();

    /**
     * Returns the number of executions (since the last reset) which were discarded 
     * by the execution manager service (since they are redundant because
     * an identical execution is already queued up).
     *
     * @return the discarded execution count
     */
    int getDiscardedExecutionCount();
}
