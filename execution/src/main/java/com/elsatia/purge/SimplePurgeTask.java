package com.elsatia.purge;

import com.elsatia.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes the content of a directory that was last modified before a cutoff time. Failures are
 * logged and the rest of the content is still purged. Symbolic links are deleted as links and
 * never followed.
 */
public final class SimplePurgeTask
{
  private static final Logger LOG = LogUtil.getLogger(SimplePurgeTask.class);

  private SimplePurgeTask()
  {
  }

  /**
   * Purges the files of {@code dir} older than the cutoff. Directories are never removed.
   *
   * @param dir the directory to purge (a missing directory is ignored)
   * @param cutoff files last modified before this time are deleted
   * @param recursive true to purge subdirectories too
   * @param context details of the purge run
   */
  public static void purge(File dir, long cutoff, boolean recursive, PurgeContext context)
  {
    purge(dir, cutoff, recursive, false, false, null, context);
  }

  /**
   * Purges the content of {@code dir} older than the cutoff.
   *
   * @param dir the directory to purge (a missing directory is ignored)
   * @param cutoff content last modified before this time is deleted
   * @param recursive true to purge subdirectories too
   * @param deleteDir true to also delete {@code dir} itself when it ends up empty and was last
   *        modified before the cutoff
   * @param deleteEmptyDirs true to delete subdirectories that end up empty and were last modified
   *        before the cutoff
   * @param context details of the purge run
   */
  public static void purge(File dir, long cutoff, boolean recursive, boolean deleteDir, boolean deleteEmptyDirs,
                           PurgeContext context)
  {
    purge(dir, cutoff, recursive, deleteDir, deleteEmptyDirs, null, context);
  }

  /**
   * Purges the content of {@code dir}, and then of {@code archiveDir}, older than the cutoff. The
   * archive holds data archived from {@code dir} and is subject to the same cutoff.
   *
   * @param dir the directory to purge (a missing directory is ignored)
   * @param cutoff content last modified before this time is deleted
   * @param recursive true to purge subdirectories too
   * @param deleteDir true to also delete {@code dir} (and {@code archiveDir}) itself when it ends
   *        up empty and was last modified before the cutoff
   * @param deleteEmptyDirs true to delete subdirectories that end up empty and were last modified
   *        before the cutoff
   * @param archiveDir the archive directory of {@code dir}, or null
   * @param context details of the purge run
   */
  public static void purge(File dir, long cutoff, boolean recursive, boolean deleteDir, boolean deleteEmptyDirs,
                           File archiveDir, PurgeContext context)
  {
    purgeRoot(dir, cutoff, recursive, deleteDir, deleteEmptyDirs);
    if (archiveDir != null) {
      purgeRoot(archiveDir, cutoff, recursive, deleteDir, deleteEmptyDirs);
    }
  }

  private static void purgeRoot(File dir, long cutoff, boolean recursive, boolean deleteDir, boolean deleteEmptyDirs)
  {
    if (dir == null) {
      return;
    }
    Path root = dir.toPath();
    BasicFileAttributes attrs;
    try {
      attrs = Files.readAttributes(root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (IOException e) {
      // missing directory: nothing to purge
      return;
    }
    if (!attrs.isDirectory()) {
      return;
    }
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("Purging " + dir + " before " + cutoff);
    }
    boolean empty = purgeContent(root, cutoff, recursive, deleteEmptyDirs);
    if (deleteDir && empty && attrs.lastModifiedTime().toMillis() < cutoff) {
      delete(root);
    }
  }

  /**
   * Purges the content of a directory.
   *
   * @return true if the directory is empty afterwards
   */
  private static boolean purgeContent(Path dir, long cutoff, boolean recursive, boolean deleteEmptyDirs)
  {
    boolean empty = true;
    try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
      for (Path entry : entries) {
        if (!purgeEntry(entry, cutoff, recursive, deleteEmptyDirs)) {
          empty = false;
        }
      }
    } catch (IOException | RuntimeException e) {
      LogUtil.warning(LOG, "Unable to purge directory " + dir, e);
      return false;
    }
    return empty;
  }

  /**
   * Purges one directory entry.
   *
   * @return true if the entry is gone afterwards
   */
  private static boolean purgeEntry(Path entry, long cutoff, boolean recursive, boolean deleteEmptyDirs)
  {
    BasicFileAttributes attrs;
    try {
      attrs = Files.readAttributes(entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException e) {
      // vanished meanwhile
      return true;
    } catch (IOException e) {
      LogUtil.warning(LOG, "Unable to read " + entry, e);
      return false;
    }
    // taken before the content is purged, which updates the directory's time
    long lastModified = attrs.lastModifiedTime().toMillis();
    if (attrs.isDirectory()) {
      if (!recursive) {
        return false;
      }
      boolean empty = purgeContent(entry, cutoff, true, deleteEmptyDirs);
      if (empty && deleteEmptyDirs && lastModified < cutoff) {
        return delete(entry);
      }
      return false;
    }
    if (lastModified < cutoff) {
      return delete(entry);
    }
    return false;
  }

  private static boolean delete(Path path)
  {
    try {
      Files.deleteIfExists(path);
      return true;
    } catch (IOException e) {
      LogUtil.warning(LOG, "Unable to purge " + path, e);
      return false;
    }
  }
}
