package com.elsatia.util.concurrent;

/**
 * Something that can be cancelled with a reason.
 */
public interface Cancellable {
  /**
   * Cancels, recording the reason if this is the first cancel.
   *
   * @param mayInterruptIfRunning whether a running thread may be interrupted
   * @param reason the reason, may be null
   * @return whether the cancel took effect
   */
  boolean cancel(boolean mayInterruptIfRunning, String reason);

  /** Returns the reason recorded by the first cancel, or null. */
  String getCancellationReason();
}
