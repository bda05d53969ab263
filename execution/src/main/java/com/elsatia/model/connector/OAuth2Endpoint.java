package com.elsatia.model.connector;

/**
 * An OAuth 2.0 endpoint, such as the access token endpoint of an authorization server.
 */
public class OAuth2Endpoint {

  private String _url;

  /**
   * Returns the endpoint URL.
   */
  public String getUrl() {
    return _url;
  }

  /**
   * Sets the endpoint URL and returns this endpoint.
   */
  public OAuth2Endpoint withUrl(String url) {
    _url = url;
    return this;
  }
}
