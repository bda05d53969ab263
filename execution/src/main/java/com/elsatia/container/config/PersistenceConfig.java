package com.elsatia.container.config;

import java.io.File;
import java.io.Serializable;

/**
 * How the documents of an execution are stored. Instances travel inside serialized task configurations.
 */
public interface PersistenceConfig extends Serializable {

  /**
   * Returns whether documents stay in memory or go to disk.
   */
  PersistenceConfigType getType();

  /**
   * Returns the number of document bytes kept in memory before overflowing to disk.
   */
  long getMemoryCacheLimit();

  /**
   * Returns true when atomic document sharing is used only on Windows.
   */
  boolean isUseAtomicDocumentSharingOnlyOnWindows();

  /**
   * Returns true when document files are not synced to disk on close.
   */
  boolean isDisableSyncOnDocumentClose();

  /**
   * Returns true when the temporary data is purged as soon as the execution is done.
   */
  boolean isPurgeImmediately();

  /**
   * Returns true when purged data is held until the submitter releases it.
   */
  boolean isHoldForSubmitter();

  /**
   * Returns the holdability of the temporary data.
   */
  PersistenceHoldability getHoldability();

  /**
   * Sets whether the documents must be readable by other processes.
   */
  void setRequiresSharedData(boolean requiresSharedData);

  /**
   * Returns the directory of the stored documents.
   */
  File getDataDirectory();

  /**
   * Returns the directory of the temporary documents.
   */
  File getTempDataDirectory();
}
