package com.elsatia.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

/**
 * URL helpers.
 */
public final class URLUtil {
  private URLUtil() {
  }

  /**
   * Joins the parts with single '/' characters, for example ("http://h/", "account", "a1") gives
   * "http://h/account/a1". Null parts are skipped.
   */
  public static String makeUrlString(String... parts) {
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      if (part == null) {
        continue;
      }
      if (sb.length() == 0) {
        sb.append(part);
        continue;
      }
      boolean endsWithSlash = sb.charAt(sb.length() - 1) == '/';
      boolean startsWithSlash = part.startsWith("/");
      if (endsWithSlash && startsWithSlash) {
        sb.append(part, 1, part.length());
      } else if (endsWithSlash || startsWithSlash) {
        sb.append(part);
      } else {
        sb.append('/').append(part);
      }
    }
    return sb.toString();
  }

  /**
   * Returns the parameters as a form-urlencoded (UTF-8) string, for example "a=1&b=x+y". A null
   * value is written as empty.
   */
  public static String makeQueryString(Set<Map.Entry<String, String>> params) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : params) {
      if (sb.length() > 0) {
        sb.append('&');
      }
      sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=');
      if (entry.getValue() != null) {
        sb.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
      }
    }
    return sb.toString();
  }
}
