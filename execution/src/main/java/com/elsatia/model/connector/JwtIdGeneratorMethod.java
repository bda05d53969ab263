package com.elsatia.model.connector;

/**
 * How the id ("jti" claim) of a JWT assertion is generated.
 */
public enum JwtIdGeneratorMethod {

  NONE("none"),
  UUID("uuid");

  private final String _value;

  JwtIdGeneratorMethod(String value) {
    _value = value;
  }

  /**
   * Returns the method with the given value, ignoring case; null for null.
   *
   * @throws IllegalArgumentException for an unknown value
   */
  public static JwtIdGeneratorMethod fromValue(String value) {
    if (value == null) {
      return null;
    }
    for (JwtIdGeneratorMethod method : values()) {
      if (method._value.equalsIgnoreCase(value)) {
        return method;
      }
    }
    throw new IllegalArgumentException(value);
  }
}
