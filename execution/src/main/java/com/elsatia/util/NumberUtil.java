package com.elsatia.util;

/**
 * Conversion helpers.
 */
public final class NumberUtil {
  private NumberUtil() {
  }

  /**
   * Returns the enum constant of the given name, or the default (which may be null) for a null,
   * blank or unknown name.
   */
  public static <E extends Enum<E>> E toEnum(Class<E> type, String name, E defaultValue) {
    if (StringUtil.isBlank(name)) {
      return defaultValue;
    }
    try {
      return Enum.valueOf(type, name.trim());
    } catch (IllegalArgumentException e) {
      return defaultValue;
    }
  }

  /** Returns the value, or the default when it is null. */
  public static long toLong(Long value, long defaultValue) {
    return value != null ? value.longValue() : defaultValue;
  }

  /**
   * Parses the text as a long; null or blank text gives null.
   *
   * @throws NumberFormatException for text that is not a number
   */
  public static Long toLong(String s) {
    return StringUtil.isBlank(s) ? null : Long.valueOf(s.trim());
  }
}
