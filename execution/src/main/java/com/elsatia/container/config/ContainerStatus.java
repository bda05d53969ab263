package com.elsatia.container.config;

/**
 * The lifecycle state of a container (or of a container service such as the execution manager).
 */
public enum ContainerStatus {
  /** Created, not yet started. */
  INITIALIZING,
  /** Started and accepting work. */
  RUNNING,
  /** Shutting down. */
  STOPPING,
  /** Shut down. */
  STOPPED;

  /**
   * Returns true while the container shuts down or once it has shut down.
   */
  public boolean isStopping() {
    return this == STOPPING || this == STOPPED;
  }
}
