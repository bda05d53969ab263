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
}
