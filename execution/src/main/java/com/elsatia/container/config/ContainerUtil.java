package com.elsatia.container.config;

import com.elsatia.component.ComponentFactory;
import com.elsatia.util.LogUtil;
import com.elsatia.util.retry.RetryStrategy;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container helpers: bounded concurrent caches, reading files other processes produce, deploy directories
 * and background tasks.
 */
public final class ContainerUtil {
  private static final Logger LOG = LogUtil.getLogger(ContainerUtil.class);

  private static final AtomicInteger BACKGROUND_THREADS = new AtomicInteger();
  private static final ExecutorService BACKGROUND = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
      new SynchronousQueue<Runnable>(), r -> {
        Thread t = new Thread(r, "container-background-" + BACKGROUND_THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
      });

  private ContainerUtil() {
  }

  /**
   * Returns a thread-safe map holding at most about {@code maxSize} entries (least recently used go first).
   */
  public static <K, V> ConcurrentMap<K, V> newConcurrentSimpleCache(int maxSize) {
    return Caffeine.newBuilder().maximumSize(maxSize).<K, V>build().asMap();
  }

  /**
   * Opens a file that another process may still be producing, retrying with {@link ContainerConfig#SHORT_RETRY}.
   */
  public static InputStream readSharedFile(File file) throws IOException {
    return readSharedFile(file, ContainerConfig.SHORT_RETRY);
  }

  /**
   * Opens a file that another process may still be producing, retrying as long as the strategy allows.
   *
   * @throws FileNotFoundException if the file cannot be opened within the retries
   */
  public static InputStream readSharedFile(File file, RetryStrategy retry) throws IOException {
    long start = System.currentTimeMillis();
    int retryNumber = 0;
    while (true) {
      try {
        return new FileInputStream(file);
      } catch (FileNotFoundException e) {
        retryNumber++;
        if (retry == null || !retry.shouldRetry(retryNumber, System.currentTimeMillis() - start)) {
          throw e;
        }
        Level level = retry.getFailureLogLevel(retryNumber);
        if (level != null && LOG.isLoggable(level)) {
          LOG.log(level, "Cannot open shared file " + file + " (retry " + retryNumber + "): " + e.getMessage());
        }
        try {
          Thread.sleep(Math.max(0L, retry.getWaitMillis(retryNumber)));
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          InterruptedIOException iioe = new InterruptedIOException("Interrupted while waiting for " + file);
          iioe.initCause(e);
          throw iioe;
        }
      }
    }
  }

  /**
   * Returns the directory holding the deployed components of a process: the account's component directory.
   */
  public static String getDeployDirectory(String processId, AccountConfig accountConfig) {
    return new File(accountConfig.getAccountDirectory(), ComponentFactory.COMPONENT_DIR).getPath();
  }

  /**
   * Runs a task on a container background (daemon) thread.
   */
  public static void executeBackgroundTask(Runnable task) {
    BACKGROUND.execute(task);
  }
}
