package com.elsatia.container.config;

/**
 * How long the temporary data of an execution is kept. The name is persisted in execution entry files.
 */
public enum PersistenceHoldability {
  /** Data is kept until the regular purge. */
  DEFAULT,
  /** Data is purged as soon as the execution is done. */
  IMMEDIATE_PURGE,
  /** Data is purged once the execution is done and the submitter has released it. */
  IMMEDIATE_PURGE_HOLD;

  /**
   * Returns true for both immediate purge variants.
   */
  public boolean isPurgeImmediately() {
    return this != DEFAULT;
  }
}
