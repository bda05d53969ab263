package com.elsatia.util;

import java.io.File;
import java.io.IOException;

/**
 * A directory visitor for {@link FileUtil7#walkFileTree(File, BaseFileVisitor, java.util.logging.Logger)}.
 * Both methods continue by default.
 */
public class BaseFileVisitor {

  /**
   * Called before the entries of a directory are visited. {@link FileVisitResult#SKIP_SUBTREE}
   * leaves the directory out, and then {@link #postVisitDirectory(File)} is not called for it.
   */
  public FileVisitResult preVisitDirectory(File dir) throws IOException {
    return FileVisitResult.CONTINUE;
  }

  /**
   * Called after all the entries of a directory have been visited.
   */
  public FileVisitResult postVisitDirectory(File dir) throws IOException {
    return FileVisitResult.CONTINUE;
  }
}
