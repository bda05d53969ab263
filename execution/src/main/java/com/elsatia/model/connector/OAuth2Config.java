package com.elsatia.model.connector;

/**
 * The OAuth 2.0 settings of a connection: grant type, scope, token endpoint, credentials, extra request parameters
 * and, for the JWT bearer grant, the assertion settings.
 */
public class OAuth2Config {

  private String _grantType;
  private String _scope;
  private OAuth2Endpoint _accessTokenEndpoint;
  private OAuth2RequestParameters _accessTokenParameters;
  private OAuth2Credentials _credentials;
  private JwtAssertionParameters _jwtParameters;

  /**
   * Returns the grant type value (see {@link OAuth2GrantType#value()}).
   */
  public String getGrantType() {
    return _grantType;
  }

  /**
   * Sets the grant type value.
   */
  public void setGrantType(String grantType) {
    _grantType = grantType;
  }

  /**
   * Returns the requested scope.
   */
  public String getScope() {
    return _scope;
  }

  /**
   * Sets the requested scope.
   */
  public void setScope(String scope) {
    _scope = scope;
  }

  /**
   * Sets the access token endpoint.
   */
  public void setAccessTokenEndpoint(OAuth2Endpoint accessTokenEndpoint) {
    _accessTokenEndpoint = accessTokenEndpoint;
  }

  /**
   * Returns the access token endpoint, creating an empty one if none is set.
   */
  public OAuth2Endpoint safeGetAccessTokenEndpoint() {
    if (_accessTokenEndpoint == null) {
      _accessTokenEndpoint = new OAuth2Endpoint();
    }
    return _accessTokenEndpoint;
  }

  /**
   * Sets the extra access token request parameters.
   */
  public void setAccessTokenParameters(OAuth2RequestParameters accessTokenParameters) {
    _accessTokenParameters = accessTokenParameters;
  }

  /**
   * Returns the extra access token request parameters, creating an empty set if none is set.
   */
  public OAuth2RequestParameters safeGetAccessTokenParameters() {
    if (_accessTokenParameters == null) {
      _accessTokenParameters = new OAuth2RequestParameters();
    }
    return _accessTokenParameters;
  }

  /**
   * Sets the client credentials.
   */
  public void setCredentials(OAuth2Credentials credentials) {
    _credentials = credentials;
  }

  /**
   * Returns the client credentials, creating empty ones if none are set.
   */
  public OAuth2Credentials safeGetCredentials() {
    if (_credentials == null) {
      _credentials = new OAuth2Credentials();
    }
    return _credentials;
  }

  /**
   * Returns the JWT assertion settings, or null.
   */
  public JwtAssertionParameters getJwtParameters() {
    return _jwtParameters;
  }

  /**
   * Sets the JWT assertion settings.
   */
  public void setJwtParameters(JwtAssertionParameters jwtParameters) {
    _jwtParameters = jwtParameters;
  }
}
