package com.elsatia.util;

/**
 * The result of a {@link BaseFileVisitor} call, as in {@link java.nio.file.FileVisitResult}.
 */
public enum FileVisitResult {
  /** Continue the walk. */
  CONTINUE,
  /** Do not visit the entries of this directory. */
  SKIP_SUBTREE
}
