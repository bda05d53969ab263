package com.elsatia.model.connector;

/**
 * The OAuth 2.0 grant types a connector can use to obtain an access token.
 */
public enum OAuth2GrantType {

  AUTHORIZATION_CODE("code"),
  PASSWORD("password"),
  CLIENT_CREDENTIALS("client_credentials"),
  JWT_BEARER("jwt-bearer");

  private final String _value;

  OAuth2GrantType(String value) {
    _value = value;
  }

  /**
   * Returns the configuration value of this grant type.
   */
  public String value() {
    return _value;
  }

  /**
   * Returns the grant type with the given configuration value.
   *
   * @throws IllegalArgumentException for an unknown value
   */
  public static OAuth2GrantType fromValue(String value) {
    for (OAuth2GrantType type : values()) {
      if (type._value.equals(value)) {
        return type;
      }
    }
    throw new IllegalArgumentException(value);
  }
}
