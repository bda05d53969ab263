package com.elsatia.oauth;

import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.utils.JSONUtils;

/**
 * An OAuth 2.0 JSON access token response whose token values can be replaced (for example by their encrypted form)
 * before the response is turned back into JSON. Oltu creates it through the public no-arg constructor.
 */
public class ElsatiaOAuth2TokenResponse extends OAuthJSONAccessTokenResponse {

  /**
   * Creates an empty response; Oltu fills it from the token endpoint's answer.
   */
  public ElsatiaOAuth2TokenResponse() {
  }

  /**
   * Replaces the access token.
   */
  public void setAccessToken(String accessToken) {
    parameters.put(OAuth.OAUTH_ACCESS_TOKEN, accessToken);
  }

  /**
   * Replaces the refresh token.
   */
  public void setRefreshToken(String refreshToken) {
    parameters.put(OAuth.OAUTH_REFRESH_TOKEN, refreshToken);
  }

  /**
   * Returns the JSON object of the current parameters, including replaced token values.
   */
  public String getBodyAsJSON() {
    return JSONUtils.buildJSON(parameters);
  }
}
