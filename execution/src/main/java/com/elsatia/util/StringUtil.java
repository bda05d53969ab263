package com.elsatia.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {
  /** The US-ASCII charset. */
  public static final Charset ASCII_CHARSET = StandardCharsets.US_ASCII;

  /** The platform line separator. */
  public static final String LINE_SEPARATOR = System.lineSeparator();

  private StringUtil() {
  }

  /** Returns true for null or "". */
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** Returns true for a string with at least one character. */
  public static boolean isNotEmpty(String s) {
    return !isEmpty(s);
  }

  /** Returns true for null, "" or whitespace only. */
  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  /** Returns true for a string with a non-whitespace character. */
  public static boolean isNotBlank(String s) {
    return !isBlank(s);
  }

  /** Returns the length, 0 for null. */
  public static int length(String s) {
    return s == null ? 0 : s.length();
  }

  /** Returns the trimmed string, or null when that is empty. */
  public static String trimToNull(String s) {
    if (s == null) {
      return null;
    }
    String trimmed = s.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  /** Returns the string, or the default when it is null or empty. */
  public static String defaultIfEmpty(String s, String defaultValue) {
    return isEmpty(s) ? defaultValue : s;
  }

  /**
   * Returns at most the first max characters of the string, as a string of its own (not sharing
   * the storage of a longer one). Null gives null.
   */
  public static String truncateAndTrimStorage(String s, int max) {
    if (s == null || s.length() <= max) {
      return s;
    }
    return new String(s.substring(0, max));
  }

  /** Joins the parts with the separator; null parts are written as empty. */
  public static String join(String separator, Object[] parts) {
    StringBuilder sb = new StringBuilder();
    if (parts != null) {
      for (int i = 0; i < parts.length; i++) {
        if (i > 0) {
          sb.append(separator);
        }
        if (parts[i] != null) {
          sb.append(parts[i]);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Splits at the separator into at most maxParts parts (no limit when maxParts is 0 or less).
   * The last part keeps the rest of the string, separators included; a string without the
   * separator gives one part. Null gives an empty array.
   */
  public static String[] fastSplit(char separator, String s, int maxParts) {
    if (s == null) {
      return new String[0];
    }
    List<String> parts = new ArrayList<String>();
    int start = 0;
    while (maxParts <= 0 || parts.size() < maxParts - 1) {
      int index = s.indexOf(separator, start);
      if (index < 0) {
        break;
      }
      parts.add(s.substring(start, index));
      start = index + 1;
    }
    parts.add(s.substring(start));
    return parts.toArray(new String[parts.size()]);
  }

  /**
   * Returns the throwable's message, or its class name when it has none. Null gives null.
   */
  public static String getMessage(Throwable t) {
    if (t == null) {
      return null;
    }
    String message = t.getMessage();
    return message != null ? message : t.getClass().getName();
  }

  /**
   * Joins the messages (see {@link #getMessage(Throwable)}) of the throwable and its causes with
   * the separator, for example "timeout; Caused by: refused". Null gives null.
   */
  public static String getAllMessages(Throwable t, String separator) {
    if (t == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
    for (Throwable cur = t; cur != null && seen.add(cur); cur = cur.getCause()) {
      if (cur != t) {
        sb.append(separator);
      }
      sb.append(getMessage(cur));
    }
    return sb.toString();
  }

  /** Returns "" when the value is null or empty, otherwise String.format(format, value). */
  public static String formatIfNotEmpty(String format, String value) {
    return isEmpty(value) ? "" : String.format(format, value);
  }

  /** Returns "" when the value is null, otherwise String.format(format, value). */
  public static String formatIfNotNull(String format, Object value) {
    return value == null ? "" : String.format(format, value);
  }
}
