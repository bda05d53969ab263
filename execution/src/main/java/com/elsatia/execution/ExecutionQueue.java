/*
 * Admits executions through a bounded FIFO queue. submit launches at once when nothing is queued
 * and a running slot is free, queues the task otherwise, and rejects it with
 * ContainerOverloadedException when the queue is full. One background manager thread, created by
 * start and cancelled by stop, waits on this object's monitor for queued work and for a free slot
 * or the head task's timeout. It then either launches the head task or fails it as discarded.
 * Running counts, launching and failure handling are left to subclass hooks:
 * prepareLaunchExecution runs under the lock and launchExecution outside it. Volatile estimated
 * counts and wait-time stats can be read lock-free and may lag slightly.
 */
package com.elsatia.execution;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerUtil;
import com.elsatia.execution.management.ExecutionQueueStatsBean;
import com.elsatia.util.ExecutorUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.concurrent.CancellableFutureTask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ExecutionQueue implements ExecutionForker.TaskQueue
{
    private static final Logger LOG = LogUtil.getLogger(ExecutionQueue.class);
    /**
     * Seconds that stop allows for the manager task to be cancelled.
     */
    private static final int SHUTDOWN_DELAY = 5;

    /**
     * Null until start and again after stop; start does nothing while it is set.
     */
    private CancellableFutureTask<?> _queueManager;

    /**
     * Maximum number of concurrently running exectuions.
     */
    private volatile int _maxRunningExecutions;

    /**
     * Maximum number of executions that can be waiting on the queue at one time.
     */
    private volatile int _maxQueuedExecutions;

    /**
     * Amount of time in milliseconds to keep a queued task before timing out & failing it.
     *
     * <= 0 means no timeout
     */
    private volatile long _queuedExecutionTimeout;

    /**
     * Queued executions.
     */
    private final Queue<ExecutionSubmission> _queuedTasks = new ArrayDeque<ExecutionSubmission>();

    /**
     * Estimated count of running exeuctions that may be slightly out of date,
     * but is calculated without acquiring the lock
     */
    private volatile int _runningTaskEstimatedCount;

    /**
     * Estimated count of queued tasks that may be stlightly out of date,
     * but is calculated without acquiring the lock
     */
    private volatile int _queuedTaskEstimatedCount;

    /**
     * Longest wait seen since the last reset, in milliseconds; written by the manager thread for
     * every dequeued task.
     */
    private volatile long _maxQueueWaitTime;
    /**
     * Sum of queue waits in milliseconds, divided by _numQueuedTasks to give the average in the
     * stats bean.
     */
    private volatile long _totalQueueWaitTime;
    private volatile int _numQueuedTasks;
    private volatile long _lastStatsReset = System.currentTimeMillis();



    /**
     * Non-positive limits mean unlimited, for example 0 becomes Integer.MAX_VALUE; the timeout is
     * kept as given.
     */
    public ExecutionQueue(int maxRunningExecutions, int maxQueuedExecutions, long queuedExecutionTimeout)
    {
        _maxRunningExecutions = toMaxTaskValue(maxRunningExecutions);
        _maxQueuedExecutions = toMaxTaskValue(maxQueuedExecutions);
        _queuedExecutionTimeout = queuedExecutionTimeout;
    }

    /////////////////////
    // Stats methods

    @Override
    public synchronized int getRunningExecutionCount()
    {
        return getRunningExecutionCountImpl();
    }

    @Override
    public int getRunningExecutionEstimatedCount()
    {
        return _runningTaskEstimatedCount;
    }

    @Override
    public synchronized int getQueuedExecutionCount()
    {
        return _queuedTasks.size();
    }

    @Override
    public synchronized List<ExecutionInfo> getQueuedExecutions()
    {
        return Collections.unmodifiableList(new ArrayList<ExecutionInfo>(_queuedTasks));
    }

    @Override
    public int getQueuedExecutionEstimatedCount()
    {
        return _queuedTaskEstimatedCount;
    }

    @Override
    public int getMaxRunningExecutions()
    {
        return _maxRunningExecutions;
    }

    @Override
    public void setMaxRunningExecutions(int newMaxRunningExecutions)
    {
        // Raising the limit wakes the manager, which may be waiting for a slot; lowering needs no
        // wake because the manager re-reads the limit after every wait.
        int oldMax = _maxRunningExecutions;
        int newMax = toMaxTaskValue(newMaxRunningExecutions);

        _maxRunningExecutions = newMax;

        //if we have not reached our current maximum, notify our manager thread.
        if (newMax > oldMax)
        {
            synchronized (this)
            {
                if (getRunningExecutionCountImpl() < _maxRunningExecutions)
                {
                    notify();
                }
            }
        }
    }

    @Override
    public int getMaxQueuedExecutions()
    {
        return _maxQueuedExecutions;
    }

    @Override
    public void setMaxQueuedExecutions(int newMaxQueuedExecutions)
    {
        // A lower limit does not drop tasks already queued; it only affects later submit calls.
        _maxQueuedExecutions = toMaxTaskValue(newMaxQueuedExecutions);
    }

    @Override
    public long getQueuedExecutionTimeout()
    {
        return _queuedExecutionTimeout;
    }

    @Override
    public void setQueuedExecutionTimeout(long newQueuedExecutionTimeout)
    {
        _queuedExecutionTimeout = newQueuedExecutionTimeout;
    }

    @Override
    public ExecutionQueueStatsBean getExecutionQueueStats()
    {
        //priming the pump read order style
        int numQueued = _numQueuedTasks;
        // For example, 900 ms in total over 3 tasks gives 300; with no tasks the average is 0, so
        // nothing is divided by zero.
        long avgQueueWaitTime = (numQueued > 0) ? (_totalQueueWaitTime / numQueued) : 0;

        return newStatsBean(avgQueueWaitTime, numQueued, _maxQueueWaitTime, new Date(_lastStatsReset));
    }

    @Override
    public void resetExecutionQueueStats()
    {
        _totalQueueWaitTime = 0;
        _numQueuedTasks = 0;
        _maxQueueWaitTime = 0;
        _lastStatsReset = System.currentTimeMillis();
    }

    @Override
    public void start()
    {
        // Calling start again while the manager exists does nothing.
        if (_queueManager == null)
        {
            _queueManager = new CancellableFutureTask<>(new Runnable()
            {
                @Override
                public void run() {
                    manageQueuedTasks();
                }
            });
            ContainerUtil.executeBackgroundTask(ExecutorUtil.namedRunnable("ExecutionQueueManager", _queueManager));
        }
    }

    @Override
    public void stop()
    {
        // The manager loop returns when its wait is interrupted; the reference is cleared so start
        // can create a new manager.
        ExecutorUtil.cancel(_queueManager, null, SHUTDOWN_DELAY, TimeUnit.SECONDS, LOG);
        _queueManager = null;
    }

    @Override
    public void submit(ExecutionSubmission taskSubmission)
    {
        boolean isAddedToQueue = false;

        synchronized (this)
        {
            int runningExecCount = getRunningExecutionCountImpl();
            // The direct launch happens only when the queue is empty, so a new submission never
            // overtakes tasks already waiting, even if a slot is free.
            if (_queuedTasks.isEmpty() && runningExecCount < getMaxRunningExecutionsImpl())
            {
                // Preparation happens under the lock and the estimate is bumped at once, while the
                // actual launch runs after the lock is released.
                prepareLaunchExecution(taskSubmission);

                _runningTaskEstimatedCount = runningExecCount + 1;
            } else {
                //in here so we're not calling size every time
                if (_queuedTasks.size() >= _maxQueuedExecutions)
                {
                    LOG.log(ContainerConfig.INFO_WARN, "Submitted process " + taskSubmission.getExecutionId() + " discarded due to system load: "
                            + "execution queue maximum size reached - queue size : "  + _maxQueuedExecutions);
                    taskSubmission.setDiscardedBeforeExecute(true);

                    // track this discarded execution
                    trackDiscardedExecution(taskSubmission);

                    throw new ContainerOverloadedException(String.format("%s - Submitted process %s : execution queue reached the maximum size - queue size %d",
                            ExecutionTask.DISCARD_SYSTEM_LOAD_MSG, taskSubmission.getExecutionId(), _maxQueuedExecutions));
                }

                // The manager is only parked in the empty-queue wait when the queue is empty, so a
                // wake-up is needed only for the first queued task.
                if (_queuedTasks.isEmpty())
                {
                    notify();
                }

                // The enqueue time is what the manager uses to compute this task's queue timeout
                // and its wait-time stats.
                taskSubmission.setEnqueueTime(System.currentTimeMillis());

                _queuedTasks.add(taskSubmission);
                isAddedToQueue = true;

                _queuedTaskEstimatedCount = _queuedTasks.size();
            }
        }

        // The subclass callbacks and the launch run outside the monitor, so they never hold up
        // other submitters or the manager.
        if (isAddedToQueue)
        {
            handleEnqueuedExecution(taskSubmission);
        } else {
            doLaunchExecution(taskSubmission);
        }
    }

    @Override
    public synchronized void recoverCurrentExecution(ExecutionSubmission taskSubmission)
    {
        // Resynchronises the lock-free running estimate with the subclass's actual running count.
        _runningTaskEstimatedCount = getRunningExecutionCountImpl();
    }

    protected synchronized void executionFinished()
    {
        notifyManagerThread();
    }

    /**
     * When a slot frees while tasks are waiting, this wakes the manager from its slot wait so it
     * can dequeue the head task.
     */
    protected synchronized void notifyManagerThread()
    {
        int runningExecCount = getRunningExecutionCountImpl();
        _runningTaskEstimatedCount = runningExecCount;

        if (!_queuedTasks.isEmpty() && runningExecCount < getMaxRunningExecutionsImpl())
        {
            //we have become eligible to, or are at the point where we can dequeue tasks.
            notifyAll();
        }
    }

    private void manageQueuedTasks()
    {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        while (true)
        {
            try
            {
                ExecutionSubmission taskSubmission = null;
                boolean doLaunch = false;
                long now = 0;

                int maxRunningExecutions;
                synchronized (this)
                {
                    // Looping guards against spurious wake-ups and against notifications sent
                    // before any task exists.
                    while ( _queuedTasks.isEmpty() )
                    {
                        wait();
                    }

                    now = System.currentTimeMillis();

                    long queuedTaskTimeout = _queuedExecutionTimeout;
                    // The timeout applies only to the head task. Enqueued at 1000 ms with a
                    // timeout of 500, it times out at 1500, so at now 1200 the manager waits at
                    // most 300 ms. With no timeout, only a free slot ends the wait.
                    long timeoutTime = queuedTaskTimeout > 0 ? _queuedTasks.peek().getEnqueueTime() + queuedTaskTimeout : Long.MAX_VALUE;

                    // Waiting for execution slot.
                    maxRunningExecutions = getMaxRunningExecutionsImpl();
                    // Exits when a slot is free or the head task's timeout has passed.
                    while ((getRunningExecutionCountImpl() >= maxRunningExecutions) && (timeoutTime > now))
                    {
                        wait(timeoutTime - now);

                        now = System.currentTimeMillis();
                        maxRunningExecutions = getMaxRunningExecutionsImpl();
                    }

                    // The head task is removed on both paths: it is either launched or discarded
                    // below.
                    taskSubmission = _queuedTasks.remove();

                    _queuedTaskEstimatedCount = _queuedTasks.size();

                    int runningExecCount = getRunningExecutionCountImpl();
                    // The slot is rechecked because the wait loop may have ended on timeout; if a
                    // slot happens to be free at that moment, the task still launches.
                    if (runningExecCount < maxRunningExecutions)
                    {
                        prepareLaunchExecution(taskSubmission);

                        _runningTaskEstimatedCount = runningExecCount + 1;
                        doLaunch = true;
                    }
                    else {
                        LOG.log(ContainerConfig.INFO_WARN, "Submitted process " + taskSubmission.getExecutionId() + " discarded due to system load: "
                                + "timed out on queue after " + (now - taskSubmission.getEnqueueTime()) + " ms");
                    }
                }

                if (doLaunch)
                {
                    try
                    {
                        // A failure here is reported twice: doLaunchExecution calls
                        // handleFailedExecutionLaunch first, then this catch records the task as
                        // ABORTED.
                        doLaunchExecution(taskSubmission);
                    }
                    catch (Throwable t)
                    {
                        handleFailedExecution(taskSubmission, t, ExecutionRecord.Status.ABORTED);
                    }
                }
                else
                {
                    // track this discarded execution
                    taskSubmission.setDiscardedBeforeExecute(true);
                    trackDiscardedExecution(taskSubmission);

                    LOG.log(Level.WARNING, String.format("Timed out on execution queue, Submitted process %s discarded due to system load - maximum allowed executions: %d",
                            taskSubmission.getExecutionId(), maxRunningExecutions));
                    handleFailedExecution(taskSubmission, new ContainerOverloadedException(String.format("%s - Timeout on execution queue on %s process.",
                            ExecutionTask.DISCARD_SYSTEM_LOAD_MSG, taskSubmission.getExecutionId())), ExecutionRecord.Status.ABORTED);
                }

                // The wait time is measured up to when the task was taken off the queue, and it is
                // recorded for both launched and discarded tasks.
                long queuedTime = now - taskSubmission.getEnqueueTime();

                if (queuedTime > _maxQueueWaitTime)
                {
                    _maxQueueWaitTime = queuedTime;
                }

                _totalQueueWaitTime += queuedTime;
                _numQueuedTasks++;
            }
            catch (InterruptedException e)
            {
                // Interruption is how stop ends the manager; any other Throwable is logged and the
                // loop continues.
                return;
            }
            catch (Throwable t)
            {
                LogUtil.warning(LOG, "Problem encountered while managing forker queue", t);
            }
        }
    }

    private void doLaunchExecution(ExecutionSubmission taskSubmission)
    {
        // A success flag with finally, rather than a catch, lets the failure hook run for any
        // Throwable while the original exception still propagates.
        boolean success = false;

        try
        {
            launchExecution(taskSubmission);
            success = true;
        }
        finally
        {
            if (!success)
            {
                handleFailedExecutionLaunch(taskSubmission);
            }
        }
    }

    /**
     * For example, 5 stays 5, while 0 or -1 becomes Integer.MAX_VALUE.
     */
    private static final int toMaxTaskValue(int maxValue)
    {
        return (maxValue > 0 ? maxValue : Integer.MAX_VALUE);
    }

    /**
     * Builds a fixed snapshot; the bean's values do not change after it is created.
     */
    static ExecutionQueueStatsBean newStatsBean(final long avgQueueWaitTime,
            final int numQueuedTasks, final long maxQueueWaitTime, final Date lastStatsReset)
    {
        return new ExecutionQueueStatsBean()
        {
            @Override
            public long getAvgWaitTime()
            {
                return avgQueueWaitTime;
            }

            @Override
            public int getTaskCount()
            {
                return numQueuedTasks;
            }

            @Override
            public long getMaxWaitTime()
            {
                return maxQueueWaitTime;
            }

            @Override
            public Date getLastResetTime()
            {
                return lastStatsReset;
            }
        };
    }

    /**
     * Overridable source of the effective limit, read under the lock by submit, the manager and
     * notifyManagerThread.
     */
    protected int getMaxRunningExecutionsImpl()
    {
        return getMaxRunningExecutions();
    }

    /**
     * Called while holding this object's monitor, and it must give the live number of running
     * executions.
     */
    protected abstract int getRunningExecutionCountImpl();

    protected abstract void prepareLaunchExecution(ExecutionSubmission taskSubmission);
    protected abstract void launchExecution(ExecutionSubmission taskSubmission);
    protected abstract void handleFailedExecutionLaunch(ExecutionSubmission taskSubmission);
    protected abstract void handleFailedExecution(ExecutionSubmission taskSubmission, Throwable cause, ExecutionRecord.Status status);
    protected abstract void handleEnqueuedExecution(ExecutionSubmission taskSubmission);
    protected abstract void trackDiscardedExecution(ExecutionSubmission taskSubmission);
}
