/*
 * Keeps an in-memory registry of the executions running in this container, keyed by execution id,
 * and decides whether a new one may start based on container status and on whether a matching
 * process is already running. startExecution and recoverCurrentExecution add entries, and
 * finishExecution and ignoreExecution remove them. Every access to the map in this class happens
 * while holding this object's monitor, and a volatile copy of the map size lets readers get a
 * count without locking. Protected hooks let subclasses wrap entries, react to start, recovery and
 * finish outside the lock, and report extra executions that keep the tracker busy. Removing the
 * last execution wakes threads blocked in waitForExecutions, and a pluggable StatsTracker counts
 * starts, elapsed time and discards.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerStatus;
import com.elsatia.execution.ExecutionTaskConfig.Source;
import com.elsatia.execution.management.ExecutionStatsBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class BaseExecutionTaskTracker implements ExecutionForker.TaskTracker {

    private static final Logger logger = Logger.getLogger("com.elsatia.execution");
    /**
     * No-op tracker for callers that want no statistics; its get returns null. Passing null to the
     * constructor does not select it but builds a DefaultStatsTracker.
     */
    public static final StatsTracker DUMMY_STATS_TRACKER = new StatsTracker() {
        @Override
        public void startTask(ExecutionSubmission taskSubmission) {
            // ignored
        }

        @Override
        public ExecutionStatsBean get() {
            return null;
        }

        @Override
        public void reset() {
            // ignored
        }

        @Override
        public void finishTask(ExecutionSubmission taskSubmission, ExecutionResponse execResponse) {
            // ignored
        }

        @Override
        public void incrementDiscardedCount() {
            // ignored
        }
    };
    
    /**
     * Guarded by this object's monitor. An id maps to at most one entry, so a later start with the
     * same id replaces the earlier entry.
     */
    private final Map<String, TrackedData> _currentlyExecuting = new HashMap<String, TrackedData>();
    /**
     * Copy of the map size, rewritten inside the same synchronized block after each put or remove,
     * so getExecutionEstimatedCount can read it without locking; the value may already be out of
     * date when the caller uses it.
     */
    private volatile int _executingEstimatedCount;
    private final ContainerConfig _config;
    private final StatsTracker _statsTracker;

    public BaseExecutionTaskTracker(ContainerConfig config) {
        this(config, null);
    }

    public BaseExecutionTaskTracker(ContainerConfig config, StatsTracker statsTracker) {
        _config = config;
        _statsTracker = statsTracker != null ? statsTracker : new DefaultStatsTracker();
    }

    protected ContainerConfig getConfig() {
        return _config;
    }

    protected StatsTracker getStatsTracker() {
        return _statsTracker;
    }
    
    /**
     * {@inheritDoc}
     */
    public void start() {
        // do nothing
    }
    
    /**
     * {@inheritDoc}
     */
    public void stop() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void cleanupExecutionTracking(List<ExecutionSubmission> recoveredTasks,
            AccountConfig accountConfig) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void recoverCurrentExecution(ExecutionSubmission taskSubmission) {
        // The entry is built before taking the lock, so subclass work in createTrackedData does
        // not run while the monitor is held.
        TrackedData trackedData = createTrackedData(taskSubmission);
        boolean added = false;
        synchronized (this) {
            // Recovery skips the container status and simultaneous checks. A duplicate id leaves
            // the existing entry in place, is only logged, and does not reach taskRecovered.
            if (!_currentlyExecuting.containsKey(taskSubmission.getExecutionId())) {
                recoverSimultaneousExecution(trackedData);
                _currentlyExecuting.put(taskSubmission.getExecutionId(), trackedData);
                added = true;
                _executingEstimatedCount = _currentlyExecuting.size();
            }
        }
        
        if (added) {
            taskRecovered(trackedData);
        } else {
            logger.warning("Attempted recovery of already known execution " + taskSubmission);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void startExecution(ExecutionSubmission taskSubmission) {
        boolean allowSimultaneous = taskSubmission.isAllowSimultaneous();
        TrackedData trackedData = createTrackedData(taskSubmission);
        // The status check, the duplicate-process check and the put share one synchronized block,
        // so no other start can insert a matching entry between the check and the insert.
        synchronized (this) {
            ContainerStatus status = getConfig().getStatus();
            if (status != ContainerStatus.RUNNING) {
                // ContainerNotRunningException extends DiscardedExecutionException, so a caller
                // catching the latter sees both rejections; on either path nothing is added to the
                // map or the stats.
                throw new ContainerNotRunningException(
                    "Container is currently " + status);
            } else if (!allowSimultaneous) {
                String curExecId = findSimultaneousExecution(trackedData);
                if (curExecId != null) {
                    throw new DiscardedExecutionException(
                        "Process is already running, executionId " + curExecId);
                }
            }
            
            _currentlyExecuting.put(taskSubmission.getExecutionId(), trackedData);
            _executingEstimatedCount = _currentlyExecuting.size();
        }
        
        // taskStarted and the stats update run after the lock is released, when the entry is
        // already visible to other threads.
        taskStarted(trackedData);
        _statsTracker.startTask(taskSubmission);
    }

    /**
     * Determine if another execution is already running that would prevent the execution of this task.
     * When allowSimultaneous is false an attempt to start a second execution of a process is rejected.
     * The default implementation determines if the process is already running based on the process component id
     * unless allowSimultaneous is true.
     * 
     * This method is already synchronized and should never block, processing should happen quickly.
     * 
     * @param trackedData task data
     * @return any already running execution id that would block this task from running.  Return null if there
     *         is no blocking execution and this task should be allowed to run.
     */
    protected String findSimultaneousExecution(TrackedData trackedData) {
        ExecutionSubmission taskSubmission = trackedData.taskSubmission;
        for (TrackedData td : _currentlyExecuting.values()) {
            ExecutionSubmission ts = td.taskSubmission;
            // A running entry blocks the new task only if it has the same account and component id
            // and itself disallowed simultaneous runs. An entry started with allowSimultaneous
            // true never blocks a later start.
            if (ts.getAccountConfig().equals(taskSubmission.getAccountConfig())
                    && ts.getComponentId().equals(taskSubmission.getComponentId())
                    && !ts.isAllowSimultaneous()) {
                return ts.getExecutionId();
            }
        }
        return null;
    }

    /**
     * Determine if recovered task should cause other executions in the hierarchy to not run.
     * The default implementation does nothing.
     * 
     * @param trackedData a task recovered
     */
    protected void recoverSimultaneousExecution(TrackedData trackedData) {
        // default to nothing
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean hasExecutions() {
        // Secondary executions reported by a subclass keep the tracker busy even when the map is
        // empty.
        return !_currentlyExecuting.isEmpty() || hasSecondaryExecutions();
    }

    public synchronized void waitForExecutions(
        long waitTime) throws InterruptedException, TimeoutException {
        // With waitTime 0, Object.wait blocks until notified and the loop rechecks, so the method
        // returns only when idle. With a positive waitTime a single timed wait is made, and
        // executions still present afterwards raise TimeoutException. A negative waitTime makes
        // Object.wait throw IllegalArgumentException.
        while (hasExecutions()) {
            wait(waitTime);

            if (waitTime > 0 && hasExecutions()) {
                throw new TimeoutException();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public ExecutionSubmission getExecution(String executionId) {
        TrackedData td = null;
        synchronized (this) {
            td = _currentlyExecuting.get(executionId);
        }

        // Returns null for an unknown id.
        return td != null ? td.taskSubmission : null;
    }

    /**
     * {@inheritDoc}
     */
    public int getExecutionCount() {
        synchronized (this) {
            return _currentlyExecuting.size();
        }
    }
    
    /**
     * Unsynchronized read of the volatile size copy; getExecutionCount gives the count under the
     * lock.
     */
    public int getExecutionEstimatedCount() {
        return _executingEstimatedCount;
    }

    /**
     * {@inheritDoc}
     */
    public int getExecutionCount(AccountConfig account) {
        int count = 0;
        synchronized (this) {
            for (TrackedData td : _currentlyExecuting.values()) {
                if (account.equals(td.taskSubmission.getAccountConfig())) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    public List<ExecutionSubmission> getExecutions() {
        // The list is filled under the lock, so the caller gets a snapshot that later starts and
        // finishes do not change.
        List<ExecutionSubmission> submissions = new ArrayList<ExecutionSubmission>();
        synchronized (this) {
            for (TrackedData td : _currentlyExecuting.values()) {
                submissions.add(td.taskSubmission);
            }
        }
        return submissions;
    }

    /**
     * {@inheritDoc}
     */
    public List<ExecutionSubmission> getExecutions(AccountConfig account) {
        List<ExecutionSubmission> submissions = new ArrayList<ExecutionSubmission>();
        synchronized (this) {
            for (TrackedData td : _currentlyExecuting.values()) {
                if (account.equals(td.taskSubmission.getAccountConfig())) {
                    submissions.add(td.taskSubmission);
                }
            }
        }
        return submissions;

    }
    
    public ExecutionStatsBean getStats() {
        return _statsTracker.get();
    }
    
    public void resetStats() {
        _statsTracker.reset();
    }

    /**
     * {@inheritDoc}
     */
    public ExecutionSubmission finishExecution(String executionId, ExecutionResponse response) {
        // An unknown or already removed id returns null without calling taskFinished or the stats
        // tracker, so finishing the same id twice is counted once.
        TrackedData td = removeExecution(executionId);
        if (td != null) {
            taskFinished(td, response);
            _statsTracker.finishTask(td.taskSubmission, response);
            return td.taskSubmission;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void ignoreExecution(String executionId) {
        // Drops the entry without taskFinished or stats, unlike finishExecution, but still wakes
        // waiters if the tracker becomes idle.
        removeExecution(executionId);
    }

    private synchronized TrackedData removeExecution(String executionId) {
        TrackedData td = _currentlyExecuting.remove(executionId);
        _executingEstimatedCount = _currentlyExecuting.size();
        // Waiters are woken only when an entry was actually removed and nothing, including
        // secondary executions, remains.
        if (td != null) {
            possiblyNotifyIdle();
        }
        return td;
    }
    
    /**
     * Protected so a subclass whose secondary executions drain can wake waitForExecutions callers;
     * notifyAll needs the monitor, which the synchronized modifier provides.
     */
    protected synchronized void possiblyNotifyIdle() {
        if (!hasExecutions()) {
            notifyAll();
        }
    }

    /**
     * Called after the execution has been registered as currently executing.
     * 
     * @param trackedData data tracked with execution
     */
    protected void taskStarted(TrackedData trackedData) {
        // do nothing
    }

    protected void taskRecovered(TrackedData trackedData) {
        // do nothing
    }

    protected void taskFinished(TrackedData trackedData, ExecutionResponse response) {
        // do nothing
    }
    
    /**
     * Subclasses override this to attach extra per-execution state. Both start and recovery call
     * it outside the lock.
     */
    protected TrackedData createTrackedData(ExecutionSubmission taskSubmission) {
        return new TrackedData(taskSubmission);
    }
    
    protected synchronized List<TrackedData> getTrackedDatas() {
        // Copies the values under the lock so subclasses can iterate without holding it.
        return new ArrayList<TrackedData>(_currentlyExecuting.values());
    }
    
    protected boolean hasSecondaryExecutions() {
        return false;
    }
    
    public void trackDiscardedExecution() {
        // startExecution does not count its own rejections; discards are counted only through this
        // method.
        getStatsTracker().incrementDiscardedCount();
    }
    
    protected static class TrackedData {
        public final ExecutionSubmission taskSubmission;
        
        protected TrackedData(ExecutionSubmission newTaskSubmission) {
            this.taskSubmission = newTaskSubmission;
        }
    }
    
    /**
     * The tracker calls startTask after each accepted start and finishTask after each finish of a
     * known id.
     */
    public static abstract class StatsTracker {
        public abstract void startTask(ExecutionSubmission taskSubmission);
        public abstract void finishTask(ExecutionSubmission taskSubmission, ExecutionResponse execResponse);
        public abstract ExecutionStatsBean get();
        public abstract void reset();
        public abstract void incrementDiscardedCount();
    }
    
    protected static final class DefaultStatsTracker extends StatsTracker {
        /**
         * One counter per Source, all created in the constructor, so startTask finds a counter for
         * any Source and get reports every source, even at zero.
         */
        private final Map<Source, AtomicInteger> _execCounts = new EnumMap<Source, AtomicInteger>(Source.class);
        private final AtomicLong _totalExecTime = new AtomicLong();
        /**
         * Wall-clock milliseconds of construction or of the last reset, reported as the bean's
         * last reset time.
         */
        private volatile long _lastStatsReset = System.currentTimeMillis();
        private final AtomicInteger _discardedExecCount = new AtomicInteger();

        private DefaultStatsTracker() {
            for (Source source : Source.values()) {
                _execCounts.put(source, new AtomicInteger());
            }
        }

        @Override
        public void startTask(ExecutionSubmission taskSubmission) {
            AtomicInteger count = _execCounts.get(taskSubmission.getConfig().getSource());
            count.incrementAndGet();
        }
        
        @Override
        public ExecutionStatsBean get() {
            // Each counter is read separately without a lock, so the total always equals the sum
            // of the reported counts but may miss starts that happen during the loop. Example:
            // counts of 3 and 2 for two sources and 0 for the rest give a total of 5.
            int total = 0;
            Map<Source, Integer> curCounts = new EnumMap<Source, Integer>(Source.class);
            for (Map.Entry<Source, AtomicInteger> e : _execCounts.entrySet()) {
                int count = e.getValue().get();
                curCounts.put(e.getKey(), count);
                total += count;
            }
            return newStatsBean(total, _totalExecTime.get(), new Date(_lastStatsReset), curCounts, _discardedExecCount.get());
        }

        @Override
        public void reset() {
            // The reset time is set before the counters are zeroed, and increments that race with
            // the reset may be lost or kept.
            _lastStatsReset = System.currentTimeMillis();
            for (AtomicInteger count : _execCounts.values()) {
                count.set(0);
            }
            _totalExecTime.set(0);
            _discardedExecCount.set(0);
        }

        @Override
        public void finishTask(ExecutionSubmission taskSubmission, ExecutionResponse execResponse) {
            // The response or its record may be null; then fall back to the submission start time
            if (null == execResponse || null == execResponse.getRecord()){
                // Milliseconds are divided by 1000 with truncation, so each task adds whole
                // seconds. Example: a task started 2500 ms ago adds 2, and one under 1000 ms adds
                // 0.
                long elapsedTime = (System.currentTimeMillis() - taskSubmission.getStartTime()) / 1000;
                _totalExecTime.addAndGet(elapsedTime);
            }
            else{
                // The record's elapsed time is divided by 1000 and truncated in the same way.
                _totalExecTime.addAndGet(execResponse.getRecord().getElapsedTime()/1000);
            }
        }

        @Override
        public void incrementDiscardedCount() {
            _discardedExecCount.incrementAndGet();
        }
        
    }

    private static ExecutionStatsBean newStatsBean(final int totalCount, final long totalExecTime, final Date lastResetTime,
            final Map<Source, Integer> curCounts, final int discardedCount) {
        // The bean keeps the values passed in, so it is a fixed snapshot that later starts or
        // resets do not change.
        return new ExecutionStatsBean() {
            @Override
            public int getLocalExecutionCount() {
               return totalCount;
            }

            @Override
            public Map<Source, Integer> getLocalExecutionCountsBySource() {
                return curCounts;
            }

            @Override
            public Date getLastResetTime() {
                return lastResetTime;
            }

            @Override
            public long getLocalExecutionTime() {
               return totalExecTime;
            }

            @Override
            public int getDiscardedExecutionCount() {
               return discardedCount;
            }
        };
    }
}
