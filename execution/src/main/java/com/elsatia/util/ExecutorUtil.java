package com.elsatia.util;

import com.elsatia.util.concurrent.Cancellable;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Executor helpers.
 */
public final class ExecutorUtil {
  private ExecutorUtil() {
  }

  /**
   * Creates an unbounded pool that creates threads as needed and ends threads idle for longer
   * than the keep-alive time.
   */
  public static ExecutorService newCachedThreadPool(ThreadFactory factory, long keepAlive, TimeUnit unit) {
    return new ThreadPoolExecutor(0, Integer.MAX_VALUE, keepAlive, unit, new SynchronousQueue<Runnable>(), factory);
  }

  /**
   * Returns a factory of non-daemon threads named {@code prefix-N}.
   *
   * @param group the thread group, or null for the group of the creating thread
   */
  public static ThreadFactory namedPoolThreadFactory(final String prefix, final ThreadGroup group) {
    final AtomicInteger count = new AtomicInteger();
    return new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(group, r, prefix + "-" + count.incrementAndGet());
        t.setDaemon(false);
        return t;
      }
    };
  }

  /**
   * Creates a single-thread scheduler whose thread has the given name.
   */
  public static ScheduledExecutorService newScheduler(final String name, final boolean daemon) {
    return new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(daemon);
        return t;
      }
    });
  }

  /**
   * Shuts the executor down and waits up to the timeout for its tasks; the tasks still running
   * after that are interrupted and reported to the log.
   */
  public static void shutdown(ExecutorService executor, long timeout, TimeUnit unit, Logger log) {
    if (executor == null) {
      return;
    }
    executor.shutdown();
    try {
      if (!executor.awaitTermination(timeout, unit)) {
        List<Runnable> pending = executor.shutdownNow();
        LogUtil.warning(log, "Executor did not terminate within " + timeout + " " + unit
            + ", interrupted its running tasks (" + pending.size() + " never started)", null);
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Wraps the task so that the running thread bears the given name while the task runs.
   */
  public static Runnable namedRunnable(final String threadName, final Runnable task) {
    return new Runnable() {
      @Override
      public void run() {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(threadName);
        try {
          task.run();
        } finally {
          thread.setName(oldName);
        }
      }

      @Override
      public String toString() {
        return threadName;
      }
    };
  }

  /**
   * Cancels the future with interruption (passing the reason to a {@link Cancellable}) and waits
   * up to the timeout for it to finish; a future still running then is reported to the log.
   *
   * @param future the future, may be null
   * @param reason the cancellation reason, may be null
   */
  public static void cancel(Future<?> future, String reason, long timeout, TimeUnit unit, Logger log) {
    if (future == null) {
      return;
    }
    if (future instanceof Cancellable) {
      ((Cancellable) future).cancel(true, reason);
    } else {
      future.cancel(true);
    }
    try {
      future.get(timeout, unit);
    } catch (TimeoutException e) {
      LogUtil.warning(log, "Cancelled task " + future + " did not finish within " + timeout + " " + unit, null);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (CancellationException | java.util.concurrent.ExecutionException e) {
      // finished
    }
  }
}
