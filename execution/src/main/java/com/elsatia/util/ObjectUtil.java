package com.elsatia.util;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Object helpers.
 */
public final class ObjectUtil {
  private ObjectUtil() {
  }

  /** Returns the value, or the default when it is null. */
  public static <T> T defaultIfNull(T value, T defaultValue) {
    return value != null ? value : defaultValue;
  }

  /** Null-safe equals. */
  public static boolean equals(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }

  /**
   * Returns true when the throwable or one of its causes reports an interrupt (an
   * InterruptedException, an InterruptedIOException other than a socket time-out, or a
   * ClosedByInterruptException).
   */
  public static boolean wasInterrupted(Throwable t) {
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
    for (Throwable cur = t; cur != null && seen.add(cur); cur = cur.getCause()) {
      if (cur instanceof InterruptedException || cur instanceof ClosedByInterruptException
          || (cur instanceof InterruptedIOException && !(cur instanceof SocketTimeoutException))) {
        return true;
      }
    }
    return false;
  }
}
