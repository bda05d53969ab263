package com.elsatia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class StreamUtil {
  private StreamUtil() {
  }

  /** Reads the stream to its end and decodes it with the named charset. The stream is not closed. */
  public static String toString(InputStream in, String charsetName) throws IOException {
    return new String(in.readAllBytes(), charsetName);
  }
}
