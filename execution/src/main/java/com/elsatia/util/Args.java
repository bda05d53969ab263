package com.elsatia.util;

/**
 * Argument checks that throw {@link IllegalArgumentException}.
 */
public final class Args {
  private Args() {
  }

  /**
   * Throws an IllegalArgumentException with the given message when the value is null.
   */
  public static void notNull(Object value, String message) {
    if (value == null) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Throws an IllegalArgumentException with the given message when the value is null or empty.
   */
  public static void notEmpty(String value, String message) {
    if (StringUtil.isEmpty(value)) {
      throw new IllegalArgumentException(message);
    }
  }
}
