package com.elsatia.dataparser;

/**
 * Thrown when no data parser can be created for a component.
 */
public class DataParserException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message the reason
   */
  public DataParserException(String message) {
    super(message);
  }
}
