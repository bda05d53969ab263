package com.elsatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * {@link Properties} helpers.
 */
public final class PropertyUtil {
  private PropertyUtil() {
  }

  /** Returns a new Properties holding all the properties of the source (defaults included). */
  public static Properties copy(Properties src) {
    return copy(src, new Properties());
  }

  /**
   * Copies all the properties of the source (defaults included) into the destination and returns
   * the destination. A null source copies nothing.
   */
  public static Properties copy(Properties src, Properties dst) {
    if (src != null) {
      for (String name : src.stringPropertyNames()) {
        dst.setProperty(name, src.getProperty(name));
      }
    }
    return dst;
  }

  /** Loads the file into the given properties. */
  public static void load(File file, Properties into) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      into.load(in);
    }
  }

  /** Loads new properties from the stream, which is closed afterwards. */
  public static Properties load(InputStream in) throws IOException {
    try (InputStream input = in) {
      Properties props = new Properties();
      props.load(input);
      return props;
    }
  }

  /**
   * Writes the properties to the file, in place.
   *
   * @param sync whether to force the content to disk before returning
   */
  public static void store(File file, Properties props, boolean sync) throws IOException {
    try (OutputStream out = sync ? new SyncFileOutputStream(file) : new FileOutputStream(file)) {
      props.store(out, null);
    }
  }

  /**
   * Writes the properties to a temporary file and then renames it onto the file, so readers see
   * either the old or the new content.
   *
   * @param comment the header comment, may be null
   * @param sync whether to force the content to disk before the rename
   */
  public static void storeAtomic(File file, Properties props, String comment, boolean sync) throws IOException {
    AtomicFileOutputStream out = new AtomicFileOutputStream(file, sync);
    try {
      props.store(out, comment);
      out.closeComplete();
    } finally {
      out.close();
    }
  }

  /**
   * Returns the property as a long, or the default when it is missing or blank.
   *
   * @throws NumberFormatException for a value that is not a number
   */
  public static long getLongProperty(Properties props, String key, long defaultValue) {
    String value = props.getProperty(key);
    return StringUtil.isBlank(value) ? defaultValue : Long.parseLong(value.trim());
  }
}
