package com.elsatia.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * File helpers.
 */
public final class FileUtil {
  /** The working directory of the process. */
  public static final File WORKING_DIR = new File(System.getProperty("user.dir")).getAbsoluteFile();

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private FileUtil() {
  }

  /**
   * Creates the directory and its parents if needed.
   *
   * @throws FileNotFoundException if it does not exist afterwards
   */
  public static void ensureDir(File dir) throws FileNotFoundException {
    if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
      throw new FileNotFoundException("Unable to create directory " + dir.getAbsolutePath());
    }
  }

  /**
   * Creates the parent directory of the file if needed.
   *
   * @throws FileNotFoundException if it does not exist afterwards
   */
  public static void ensureParentDir(File file) throws FileNotFoundException {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      ensureDir(parent);
    }
  }

  /** Returns the path made of the base and the given parts (null parts are skipped). */
  public static File makePath(File base, String... parts) {
    File file = base;
    for (String part : parts) {
      if (part != null) {
        file = new File(file, part);
      }
    }
    return file;
  }

  /** Deletes the files, directories with their content, ignoring nulls and failures. */
  public static void deleteQuietly(File... files) {
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file == null) {
        continue;
      }
      if (file.isDirectory()) {
        deleteQuietly(file.listFiles());
      }
      file.delete();
    }
  }

  /**
   * Maps a name to a file name. Letters, digits, '.', '_' and '-' are kept; every other
   * character is written as %XX per UTF-8 byte, so distinct names give distinct file names. A
   * leading '.' is escaped too, so no name maps to "." or "..".
   */
  public static String safeFileName(String name) {
    StringBuilder sb = new StringBuilder(name.length());
    byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xFF;
      boolean keep = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
          || b == '_' || b == '-' || (b == '.' && i > 0);
      if (keep) {
        sb.append((char) b);
      } else {
        sb.append('%').append(HEX[b >> 4]).append(HEX[b & 0xF]);
      }
    }
    return sb.toString();
  }

  /** Returns the file's URL. */
  public static URL toURL(File file) throws IOException {
    return file.toURI().toURL();
  }

  /** Returns true for an existing, readable regular file. */
  public static boolean isReadableFile(File file) {
    return file != null && file.isFile() && file.canRead();
  }

  /** Returns true for an existing, readable directory. */
  public static boolean isReadableDirectory(File dir) {
    return dir != null && dir.isDirectory() && dir.canRead();
  }

  /**
   * Returns true when the child lies (strictly) under the parent, comparing canonical paths so
   * links and ".." are resolved.
   */
  public static boolean isParent(File parent, File child) {
    String parentPath = canonicalPath(parent);
    String childPath = canonicalPath(child);
    if (!parentPath.endsWith(File.separator)) {
      parentPath += File.separator;
    }
    return childPath.startsWith(parentPath) && childPath.length() > parentPath.length();
  }

  /** Accepts directories. */
  public static FileFilter directoryFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(File f) {
        return f.isDirectory();
      }
    };
  }

  /** Accepts files whose name ends with the suffix. */
  public static FileFilter filterBySuffix(final String suffix) {
    return new FileFilter() {
      @Override
      public boolean accept(File f) {
        return f.getName().endsWith(suffix);
      }
    };
  }

  /** Accepts files whose whole name matches the pattern. */
  public static FileFilter filterByPattern(final Pattern pattern) {
    return new FileFilter() {
      @Override
      public boolean accept(File f) {
        return pattern.matcher(f.getName()).matches();
      }
    };
  }

  private static String canonicalPath(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      return file.getAbsoluteFile().toPath().normalize().toString();
    }
  }
}
