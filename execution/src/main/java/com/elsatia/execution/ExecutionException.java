package com.elsatia.execution;

/**
 * A general, unchecked failure of the execution engine. Not to be confused with
 * {@link java.util.concurrent.ExecutionException}.
 */
public class ExecutionException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /** Creates an exception without a message. */
  public ExecutionException() {
    super();
  }

  /** Creates an exception with the given message. */
  public ExecutionException(String message) {
    super(message);
  }

  /** Creates an exception with the given message and cause. */
  public ExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
