package com.elsatia.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that runs its task once and can be cancelled with a reason.
 * <ul>
 * <li>{@link #run()} runs the task at most once. When it was cancelled (or forced done) before it
 * started, the task is not run. Whichever way {@code run()} ends, {@link #finished()} is then
 * called, exactly once; it is never called by {@code cancel} or {@code forceDone}.</li>
 * <li>A cancel records the reason, passes the cancel on to a {@link Cancellable} task and
 * interrupts the running thread when allowed. It does not make the future done: only the end of
 * {@code run()} or {@link #forceDone(Object)} do, so {@code get} after a cancel waits for the run
 * to end.</li>
 * <li>{@code get} gives the forced result after {@code forceDone}, otherwise the outcome of the
 * task (its result, or its failure wrapped in an ExecutionException), and a
 * CancellationException when the task never ran because it was cancelled.</li>
 * </ul>
 * The future's own monitor guards its state.
 *
 * @param <V> the result type
 */
public class CancellableFutureTask<V> implements RunnableFuture<V>, Cancellable {
  private final Object _task;
  private boolean _started;
  private boolean _done;
  private boolean _completed;
  private boolean _cancelled;
  private String _cancellationReason;
  private Thread _runner;
  private V _result;
  private Throwable _failure;

  /** Creates a future for the callable. */
  public CancellableFutureTask(Callable<V> task) {
    if (task == null) {
      throw new NullPointerException("task");
    }
    _task = task;
  }

  /** Creates a future for the runnable; its result is null. */
  public CancellableFutureTask(Runnable task) {
    if (task == null) {
      throw new NullPointerException("task");
    }
    _task = task;
  }

  /** Returns the task given to the constructor. */
  protected Object getTask() {
    return _task;
  }

  /**
   * Runs the task, unless it has already been started, cancelled or forced done, and then calls
   * {@link #finished()}. A second call does nothing.
   */
  @Override
  public void run() {
    boolean execute;
    synchronized (this) {
      if (_started) {
        return;
      }
      _started = true;
      execute = !_cancelled && !_done;
      if (execute) {
        _runner = Thread.currentThread();
      }
    }
    try {
      if (execute) {
        V result = null;
        Throwable failure = null;
        try {
          result = callTask();
        } catch (Throwable t) {
          failure = t;
        }
        synchronized (this) {
          _runner = null;
          if (!_done) {
            _result = result;
            _failure = failure;
            _completed = true;
          }
        }
      }
    } finally {
      synchronized (this) {
        _runner = null;
        _done = true;
        notifyAll();
      }
      finished();
    }
  }

  /** Cancels with interruption allowed as given and no reason. */
  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return cancel(mayInterruptIfRunning, null);
  }

  /**
   * Cancels the future: records the reason, passes the cancel on to a {@link Cancellable} task,
   * and interrupts the running thread if allowed.
   *
   * @return false if the future was already done or cancelled
   */
  @Override
  public boolean cancel(boolean mayInterruptIfRunning, String reason) {
    synchronized (this) {
      if (_done || _cancelled) {
        return false;
      }
      _cancelled = true;
      _cancellationReason = reason;
    }
    if (_task instanceof Cancellable) {
      ((Cancellable) _task).cancel(mayInterruptIfRunning, reason);
    }
    if (mayInterruptIfRunning) {
      synchronized (this) {
        if (_runner != null) {
          _runner.interrupt();
        }
      }
    }
    return true;
  }

  /** Returns the reason given to the first successful cancel, or null. */
  @Override
  public synchronized String getCancellationReason() {
    return _cancellationReason;
  }

  /** Returns true once the future has been cancelled. */
  @Override
  public synchronized boolean isCancelled() {
    return _cancelled;
  }

  /** Returns true once run() has ended or forceDone was called. */
  @Override
  public synchronized boolean isDone() {
    return _done;
  }

  /** Waits until the future is done and returns its result. */
  @Override
  public synchronized V get() throws InterruptedException, ExecutionException {
    while (!_done) {
      wait();
    }
    return report();
  }

  /** Waits up to the timeout for the future to be done and returns its result. */
  @Override
  public synchronized V get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    while (!_done) {
      long remaining = deadline - System.nanoTime();
      if (remaining <= 0) {
        throw new TimeoutException();
      }
      TimeUnit.NANOSECONDS.timedWait(this, remaining);
    }
    return report();
  }

  /**
   * Makes the future done with the given result, unless it is done already. It does not stop a
   * running task and does not call {@link #finished()}.
   */
  protected void forceDone(V result) {
    synchronized (this) {
      if (_done) {
        return;
      }
      _result = result;
      _failure = null;
      _completed = true;
      _done = true;
      notifyAll();
    }
  }

  /**
   * Returns the result of a done future, as {@link #get()} does but without waiting.
   *
   * @throws IllegalStateException if the future is not done
   */
  protected synchronized V getResult() throws ExecutionException {
    if (!_done) {
      throw new IllegalStateException("Not done: " + this);
    }
    return report();
  }

  /**
   * Called once when {@link #run()} ends, however it ends. Does nothing by default.
   */
  protected void finished() {
  }

  @SuppressWarnings("unchecked")
  private V callTask() throws Exception {
    if (_task instanceof Callable) {
      return ((Callable<V>) _task).call();
    }
    ((Runnable) _task).run();
    return null;
  }

  private V report() throws ExecutionException {
    if (!_completed) {
      throw new CancellationException(_cancellationReason);
    }
    if (_failure != null) {
      throw new ExecutionException(_failure);
    }
    return _result;
  }
}
