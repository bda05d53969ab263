/*
 * Runs nested execution tasks either on an executor or on the calling thread, and keeps a map from
 * execution id to future so that running tasks can be cancelled or force-stopped. Asynchronous
 * submission registers the future before handing it to the executor. Synchronous submission defers
 * both registration and the run until the first get(). Entries are removed through the future's
 * finished() hook. stop() walks every registered future, cancels it, and stops the task directly
 * if cancellation leaves it unfinished.
 */
package com.elsatia.execution;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.concurrent.CancellableFutureTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Execution manager for nested execution.
 */
public class NestedExecutionForker
{
    private static final Logger LOG = Logger.getLogger("com.elsatia.execution");
    private final ContainerConfig _config;
    private final ExecutorService _executor;
    /**
     * Keyed by execution id; registering a second task with the same id replaces the earlier
     * entry.
     */
    private final ConcurrentMap<String, NestedExecutionFuture> _tasks;

    public NestedExecutionForker(ContainerConfig config, ExecutorService executor)
    {
        _tasks = new ConcurrentHashMap<String, NestedExecutionFuture>();
        _config = config;
        _executor = executor;
    }

    public void stop()
    {
        String msg = ExecutionTask.getShutdownFailureMessage(_config);
        // Iterating a ConcurrentHashMap view tolerates entries that finishing tasks remove while
        // the loop runs.
        for (NestedExecutionFuture future : _tasks.values())
        {
            LOG.warning("Forcing stop for nested execution " + future);
            future.cancel(true, msg);
            // A future that is still not done after cancel gets a direct stop on its task with the
            // same shutdown message.
            if (!future.isDone())
            {
                future.stop(msg);
            }
        }
    }

    private void validateTask(ExecutionTask task)
    {
        if (!task.isNested())
        {
            throw new IllegalArgumentException("Submitting non-nested task to nested forker");
        }
    }

    public ExecutionFuture submitAsynchronous(ExecutionTask newTask)
    {
        validateTask(newTask);
        NestedExecutionFuture future = new NestedExecutionFuture(newTask);
        // Registered before execute so cancelExecution can reach the task even if it starts at
        // once. If execute throws, the finally block removes the entry and the exception
        // propagates.
        startExecution(newTask, future);
        boolean success = false;
        try
        {
            _executor.execute(future);
            success = true;
        }
        finally
        {
            if (!success)
            {
                finishExecution(newTask);
            }
        }

        return future;
    }

    public ExecutionFuture submitSynchronous(ExecutionTask newTask)
    {
        validateTask(newTask);
        // Nothing is registered or run here; the task runs on the thread that first calls get().
        return new NestedSynchronousExecutionFuture(newTask);
    }

    public boolean cancelExecution(String executionId, String reason)
    {
        // An unknown or already removed id returns false and has no side effects.
        NestedExecutionFuture future = _tasks.get(executionId);
        if (future != null)
        {
            return future.cancel(true, reason);
        }
        else
        {
            return false;
        }
    }

    private void startExecution(ExecutionTask task, NestedExecutionFuture future)
    {
        _tasks.put(task.getExecutionId(), future);
    }

    private void finishExecution(ExecutionTask task)
    {
        if (task != null)
        {
            _tasks.remove(task.getExecutionId());
        }
    }

    private class NestedExecutionFuture extends CancellableFutureTask<ExecutionResponse> implements ExecutionFuture
    {
        private NestedExecutionFuture(ExecutionTask task)
        {
            super(task);
        }

        protected final ExecutionTask getExecutionTask()
        {
            return (ExecutionTask)getTask();
        }

        /**
         * Removes this task's entry from the map, so later cancelExecution calls for its id return
         * false.
         */
        protected void finished()
        {
            NestedExecutionForker.this.finishExecution(getExecutionTask());
        }

        @Override
        public void stop(String reason)
        {
            getExecutionTask().stop(reason);
        }

        @Override
        public boolean forceCancel(String reason)
        {
            return cancel(true, reason);
        }

        @Override
        public String toString()
        {
            return getClass().getSimpleName() + ": " + getTask();
        }
    }

    private final class NestedSynchronousExecutionFuture extends NestedExecutionFuture
    {
        /**
         * Checked and set under the future's monitor, so only the first get() caller runs the
         * task.
         */
        private boolean _started;

        private NestedSynchronousExecutionFuture(ExecutionTask task)
        {
            super(task);
        }

        @Override
        public ExecutionResponse get() throws InterruptedException, java.util.concurrent.ExecutionException
        {
            boolean doRun = false;
            synchronized (this)
            {
                // A future that is already done is never run. Callers that find it started or done
                // skip the run and go straight to super.get().
                if (!this.isDone() && !_started)
                {
                    doRun = true;
                    _started = true;
                }
            }
            if (doRun)
            {
                runSynchronous();
            }

            return super.get();
        }

        @Override
        public synchronized ExecutionResponse get(long timeout, TimeUnit timeUnit) throws InterruptedException, java.util.concurrent.ExecutionException, TimeoutException
        {
            // Before the task has started, the timed get never runs it. It returns a completed
            // result, throws CancellationException with the task's cancellation reason, or throws
            // TimeoutException at once without waiting.
            if (!_started)
            {
                if (isDone())
                {
                    return getResult();
                }
                else if (isCancelled())
                {
                    throw new CancellationException(getExecutionTask().getCancellationReason());
                }
                else
                {
                    throw new TimeoutException();
                }
            }
            return super.get(timeout, timeUnit);

        }

        private void runSynchronous()
        {

            //Pop and preserve current thread locals in case this execution is being run from an already running execution.
            NetworkContext curNetCtx = CurrentNetworkContext.popCurrent();
            ExecutionContext curCtx = CurrentExecutionContext.popCurrent();
            ExecutionTask curTask = ExecutionManager.popCurrent();
            try
            {
                // Registering only when the run actually begins lets cancelExecution reach a
                // synchronous task while it runs.
                NestedExecutionForker.this.startExecution(getExecutionTask(), this);
                run();
            }
            finally
            {
                //Restore the current execution info.
                ExecutionManager.setCurrent(curTask);
                CurrentExecutionContext.set(curCtx);
                CurrentNetworkContext.set(curNetCtx);
            }
        }
    }
}
