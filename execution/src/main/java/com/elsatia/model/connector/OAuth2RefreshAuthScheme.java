package com.elsatia.model.connector;

/**
 * How the client authenticates when the platform refreshes an access token: with the client id and secret in the
 * request body, or with an HTTP Basic authorization header.
 */
public enum OAuth2RefreshAuthScheme {

  REQ_BODY_PARAMS_AUTH("req_body_params_auth"),
  BASIC_AUTH("basic_auth");

  private final String _value;

  OAuth2RefreshAuthScheme(String value) {
    _value = value;
  }

  /**
   * Returns the value sent to the platform.
   */
  public String value() {
    return _value;
  }
}
