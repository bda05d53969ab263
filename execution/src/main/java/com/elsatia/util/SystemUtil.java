package com.elsatia.util;

/**
 * System information.
 */
public final class SystemUtil {
  /** True when no security manager is installed, so privileged blocks can be skipped. */
  @SuppressWarnings("removal")
  public static final boolean SECURITY_DISABLED = System.getSecurityManager() == null;

  private SystemUtil() {
  }
}
