package com.elsatia.container.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Initializes a set of items (usually accounts) in parallel; a failing item is logged and does not stop
 * the others.
 *
 * @param <T> the item type
 */
public abstract class ParallelAccountInitializer<T> {
  private final int _maxThreads;
  private final int _maxItems;
  private final Logger _log;

  /**
   * Creates an initializer.
   *
   * @param maxThreads the most items initialized at the same time
   * @param maxItems the most items initialized by one {@link #initializeAll} call; the rest are skipped
   * @param log the logger of failures
   */
  public ParallelAccountInitializer(int maxThreads, int maxItems, Logger log) {
    _maxThreads = Math.max(1, maxThreads);
    _maxItems = Math.max(0, maxItems);
    _log = log != null ? log : Logger.getLogger(ParallelAccountInitializer.class.getName());
  }

  /**
   * Initializes one item.
   */
  protected abstract void initialize(T item);

  /**
   * Initializes every item on up to maxThreads threads and returns when all are done.
   */
  public void initializeAll(Collection<T> items) {
    List<T> todo = new ArrayList<T>(items);
    if (todo.size() > _maxItems) {
      _log.warning("Skipping " + (todo.size() - _maxItems) + " items while " + this);
      todo = todo.subList(0, _maxItems);
    }
    if (todo.isEmpty()) {
      return;
    }
    final AtomicInteger threadCount = new AtomicInteger();
    final String name = String.valueOf(this);
    ExecutorService executor = Executors.newFixedThreadPool(Math.min(_maxThreads, todo.size()), r -> {
      Thread t = new Thread(r, "ParallelAccountInitializer-" + threadCount.incrementAndGet());
      t.setDaemon(true);
      return t;
    });
    try {
      List<Future<?>> futures = new ArrayList<Future<?>>();
      for (final T item : todo) {
        futures.add(executor.submit(() -> initialize(item)));
      }
      for (int i = 0; i < futures.size(); i++) {
        try {
          futures.get(i).get();
        } catch (ExecutionException e) {
          _log.log(Level.WARNING, "Failed " + name + " for " + todo.get(i), e.getCause());
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      _log.warning("Interrupted while " + name);
    } finally {
      executor.shutdownNow();
    }
  }
}
