package com.elsatia.container.config;

/**
 * Thrown when an account id is empty, not hosted by this container, or not active.
 */
public class InvalidAccountException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with a message.
   */
  public InvalidAccountException(String message) {
    super(message);
  }
}
