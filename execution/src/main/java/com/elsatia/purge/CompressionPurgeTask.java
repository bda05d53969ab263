package com.elsatia.purge;

import com.elsatia.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Compresses directories whose content was last modified inside a time window: after the purge
 * cutoff (older content is purged instead) and before the compression time (newer content may
 * still be in use). A compressed directory is replaced by the ZIP file
 * {@link #toCompressedDirFile(File)}.
 */
public abstract class CompressionPurgeTask
{
  private static final Logger LOG = LogUtil.getLogger(CompressionPurgeTask.class);

  private static final String COMPRESSED_SUFFIX = ".zip";
  private static final String TEMP_SUFFIX = ".tmp";
  private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

  /**
   * Compresses the directories chosen by {@link #compressDirs(Compressor)} whose content was last
   * modified in {@code [cutoffTime, compressionTime)}. Failures are logged.
   *
   * @param compressionTime content modified at or after this time is left alone
   * @param cutoffTime content modified before this time is left to the purge
   * @param config the configuration handed to {@link Compressor#getConfig()}
   * @param context details of the purge run
   */
  public void compress(long compressionTime, long cutoffTime, Object config, PurgeContext context)
  {
    if (compressionTime <= cutoffTime) {
      return;
    }
    try {
      compressDirs(new Compressor(compressionTime, cutoffTime, config));
    } catch (IOException e) {
      LogUtil.warning(LOG, "Unable to compress directories for " + config, e);
    }
  }

  /**
   * Hands each candidate directory to {@link Compressor#maybeCompress(File)}.
   *
   * @param compressor the compressor for this run
   * @throws IOException if the candidates cannot be listed or compressed
   */
  protected abstract void compressDirs(Compressor compressor) throws IOException;

  /**
   * Returns the ZIP file that stands for a compressed directory: {@code <dir>.zip}.
   *
   * @param dir the directory
   * @return the compressed form of the directory
   */
  public static File toCompressedDirFile(File dir)
  {
    return new File(dir.getPath() + COMPRESSED_SUFFIX);
  }

  /**
   * Compresses directories for one time window.
   */
  public static class Compressor
  {
    private final long _compressionTime;
    private final long _cutoffTime;
    private final Object _config;

    /**
     * @param compressionTime content modified at or after this time is left alone
     * @param cutoffTime content modified before this time is left to the purge
     * @param config the configuration of the run (the account config for account tasks)
     */
    public Compressor(long compressionTime, long cutoffTime, Object config)
    {
      _compressionTime = compressionTime;
      _cutoffTime = cutoffTime;
      _config = config;
    }

    /** @return the configuration given to the run */
    public Object getConfig()
    {
      return _config;
    }

    /**
     * Tells whether a date directory (named {@code yyyy-MM-dd}) holds nothing to compress because
     * its day lies outside {@code [cutoffTime, compressionTime)}. A day of margin on both sides
     * covers any time zone. Names that are not dates are not skipped.
     *
     * @param dateDir the date directory
     * @return true to skip the directory
     */
    public boolean skipCompressDateDirectory(File dateDir)
    {
      long dayStart;
      try {
        dayStart = LocalDate.parse(dateDir.getName()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
      } catch (DateTimeParseException e) {
        return false;
      }
      long earliest = dayStart - DAY_MILLIS;
      long end = dayStart + 2 * DAY_MILLIS;
      return end <= _cutoffTime || earliest >= _compressionTime;
    }

    /**
     * Zips {@code dir} into {@link #toCompressedDirFile(File)} and removes the directory, if the
     * newest modification in it lies in {@code [cutoffTime, compressionTime)}. Entries of an
     * existing ZIP file that the directory does not replace are kept. The ZIP file gets the
     * directory's newest modification time, so it is purged by the same cutoff.
     *
     * @param dir the directory
     * @throws IOException if the directory cannot be compressed
     */
    public void maybeCompress(File dir) throws IOException
    {
      if (!dir.isDirectory()) {
        return;
      }
      Path root = dir.toPath();
      long newest = newestModification(root);
      if (newest < _cutoffTime || newest >= _compressionTime) {
        return;
      }
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("Compressing " + dir);
      }
      File zip = toCompressedDirFile(dir);
      File tmp = new File(zip.getPath() + TEMP_SUFFIX);
      try {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
          Set<String> names = addDirectory(out, root);
          if (zip.isFile()) {
            copyOtherEntries(out, zip, names);
          }
        }
        Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } finally {
        Files.deleteIfExists(tmp.toPath());
      }
      if (!zip.setLastModified(newest)) {
        LOG.fine("Unable to set the time of " + zip);
      }
      deleteTree(root);
    }
  }

  private static long newestModification(Path root) throws IOException
  {
    final long[] newest = {Long.MIN_VALUE};
    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
      {
        newest[0] = Math.max(newest[0], attrs.lastModifiedTime().toMillis());
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
      {
        newest[0] = Math.max(newest[0], attrs.lastModifiedTime().toMillis());
        return FileVisitResult.CONTINUE;
      }
    });
    return newest[0];
  }

  /**
   * Writes the content of {@code root} to the ZIP stream, with paths relative to it.
   *
   * @return the names of the entries written
   */
  private static Set<String> addDirectory(final ZipOutputStream out, final Path root) throws IOException
  {
    final Set<String> names = new HashSet<String>();
    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
      {
        if (!dir.equals(root)) {
          String name = entryName(root, dir) + "/";
          ZipEntry entry = new ZipEntry(name);
          entry.setTime(attrs.lastModifiedTime().toMillis());
          out.putNextEntry(entry);
          out.closeEntry();
          names.add(name);
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
      {
        String name = entryName(root, file);
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(attrs.lastModifiedTime().toMillis());
        out.putNextEntry(entry);
        Files.copy(file, out);
        out.closeEntry();
        names.add(name);
        return FileVisitResult.CONTINUE;
      }
    });
    return names;
  }

  private static String entryName(Path root, Path path)
  {
    return root.relativize(path).toString().replace(File.separatorChar, '/');
  }

  private static void copyOtherEntries(ZipOutputStream out, File zip, Set<String> names) throws IOException
  {
    try (ZipFile old = new ZipFile(zip)) {
      Enumeration<? extends ZipEntry> entries = old.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        if (names.contains(entry.getName())) {
          continue;
        }
        ZipEntry copy = new ZipEntry(entry.getName());
        copy.setTime(entry.getTime());
        out.putNextEntry(copy);
        try (InputStream in = old.getInputStream(entry)) {
          in.transferTo(out);
        }
        out.closeEntry();
      }
    }
  }

  private static void deleteTree(Path root) throws IOException
  {
    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
      {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException
      {
        if (e != null) {
          throw e;
        }
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
