package com.elsatia.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * File helpers based on java.nio.file.
 */
public final class FileUtil7 {
  private FileUtil7() {
  }

  /**
   * Lists the entries of the directory that the filter accepts. Errors are logged, not thrown.
   *
   * @param filter the filter, or null for all entries
   * @param log the logger for errors, may be null
   */
  public static QuietDirectoryStream<File> listFiles(File dir, final FileFilter filter, Logger log) {
    Predicate<File> predicate = filter == null ? null : new Predicate<File>() {
      @Override
      public boolean test(File f) {
        return filter.accept(f);
      }
    };
    return new QuietDirectoryStream<File>(dir.toPath(), new Function<Path, File>() {
      @Override
      public File apply(Path p) {
        return p.toFile();
      }
    }, predicate, log);
  }

  /**
   * Walks the directory tree under the root, with the semantics of
   * {@link Files#walkFileTree(Path, java.nio.file.FileVisitor)}: after
   * {@link FileVisitResult#SKIP_SUBTREE} the directory's entries are not visited and its
   * {@code postVisitDirectory} is not called. Entries that cannot be read are logged and skipped.
   *
   * @param log the logger for errors, may be null
   * @throws IOException if the visitor throws it
   */
  public static void walkFileTree(File root, final BaseFileVisitor visitor, final Logger log) throws IOException {
    Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
      @Override
      public java.nio.file.FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        return toNio(visitor.preVisitDirectory(dir.toFile()));
      }

      @Override
      public java.nio.file.FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        if (exc != null) {
          LogUtil.warning(log, "Failed walking directory " + dir, exc);
        }
        return toNio(visitor.postVisitDirectory(dir.toFile()));
      }

      @Override
      public java.nio.file.FileVisitResult visitFileFailed(Path file, IOException exc) {
        LogUtil.warning(log, "Unable to visit " + file, exc);
        return java.nio.file.FileVisitResult.CONTINUE;
      }
    });
  }

  private static java.nio.file.FileVisitResult toNio(FileVisitResult result) {
    return java.nio.file.FileVisitResult.valueOf(result.name());
  }
}
