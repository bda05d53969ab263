package com.elsatia.util;

import java.io.Closeable;
import java.util.Collection;

/**
 * I/O helpers.
 */
public final class IOUtil {
  private IOUtil() {
  }

  /** Closes each non-null closeable in turn, ignoring any exception. */
  public static void closeQuietly(Closeable... closeables) {
    if (closeables == null) {
      return;
    }
    for (Closeable c : closeables) {
      closeOne(c);
    }
  }

  /** Closes each non-null closeable of the collection in turn, ignoring any exception. */
  public static void closeQuietly(Collection<? extends Closeable> closeables) {
    if (closeables == null) {
      return;
    }
    for (Closeable c : closeables) {
      closeOne(c);
    }
  }

  private static void closeOne(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (Exception e) {
        // ignored
      }
    }
  }
}
