package com.elsatia.model.connector;

/**
 * The client credentials of an OAuth 2.0 configuration. The client secret is held encrypted with the account's
 * crypto context.
 */
public class OAuth2Credentials {

  private String _clientId;
  private String _clientSecret;
  private String _accessTokenKey;
  private String _accessToken;
  private String _username;
  private String _password;

  /**
   * Returns the client id.
   */
  public String getClientId() {
    return _clientId;
  }

  /**
   * Sets the client id.
   */
  public void setClientId(String clientId) {
    _clientId = clientId;
  }

  /**
   * Returns the encrypted client secret.
   */
  public String getClientSecret() {
    return _clientSecret;
  }

  /**
   * Sets the encrypted client secret.
   */
  public void setClientSecret(String clientSecret) {
    _clientSecret = clientSecret;
  }

  /**
   * Sets the key under which the platform stores the access token.
   */
  public void setAccessTokenKey(String accessTokenKey) {
    _accessTokenKey = accessTokenKey;
  }

  /**
   * Sets the access token.
   */
  public void setAccessToken(String accessToken) {
    _accessToken = accessToken;
  }

  /**
   * Sets the resource owner's user name (password grant).
   */
  public void setUsername(String username) {
    _username = username;
  }

  /**
   * Sets the resource owner's password (password grant).
   */
  public void setPassword(String password) {
    _password = password;
  }
}
