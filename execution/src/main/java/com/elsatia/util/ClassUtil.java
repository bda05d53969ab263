package com.elsatia.util;

/**
 * Helpers for the thread context class loader.
 */
public final class ClassUtil {
  private ClassUtil() {
  }

  /** Returns the current thread's context class loader. */
  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }

  /**
   * Sets the current thread's context class loader (which may be null) and returns the previous
   * one, to be passed to {@link #restoreContextClassLoader(ClassLoader)}.
   */
  public static ClassLoader pushContextClassLoader(ClassLoader loader) {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(loader);
    return previous;
  }

  /** Sets the current thread's context class loader back to the given one. */
  public static void restoreContextClassLoader(ClassLoader previous) {
    Thread.currentThread().setContextClassLoader(previous);
  }
}
