package com.elsatia.util;

/**
 * Stands in for a throwable that could not be serialized as it is. It keeps the original class
 * name, message and stack trace; its cause is the original cause (cleansed in turn when written
 * by a {@link CleansingObjectOutputStream}).
 */
public class CleansedException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final String _originalClassName;

  /**
   * Creates the stand-in for the given throwable.
   */
  public CleansedException(Throwable original) {
    super(original.getMessage(), original.getCause());
    _originalClassName = original.getClass().getName();
    setStackTrace(original.getStackTrace());
  }

  /**
   * Formats like the original throwable: its class name followed by its message.
   */
  @Override
  public String toString() {
    String message = getLocalizedMessage();
    return message != null ? _originalClassName + ": " + message : _originalClassName;
  }
}
