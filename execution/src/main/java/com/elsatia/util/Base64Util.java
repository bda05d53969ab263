package com.elsatia.util;

import java.util.Base64;

/**
 * Base64 helpers.
 */
public final class Base64Util {
  private Base64Util() {
  }

  /**
   * Encodes the data with the standard Base64 alphabet, padded.
   */
  public static String encodeToString(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }
}
