package com.elsatia.container.config;

/**
 * Where the documents of an execution are kept.
 */
public enum PersistenceConfigType {
  /** Documents are kept in memory (up to the memory cache limit). */
  MEMORY,
  /** Documents are written to disk beyond the memory cache limit (the default). */
  DISK
}
