package com.elsatia.model.platform;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request to the platform's token service to refresh the access token stored under a key. The version is the
 * highest token version the container has seen.
 */
@XmlRootElement(name = "OAuth2AccessTokenUpdate")
@XmlAccessorType(XmlAccessType.FIELD)
public class OAuth2AccessTokenUpdate {

  @XmlElement(name = "accessTokenKey")
  private String _accessTokenKey;
  @XmlElement(name = "accessTokenURL")
  private String _accessTokenURL;
  @XmlElement(name = "clientId")
  private String _clientId;
  @XmlElement(name = "clientSecret")
  private String _clientSecret;
  @XmlElement(name = "refreshAuthScheme")
  private String _refreshAuthScheme;
  @XmlElement(name = "version")
  private long _version;

  /**
   * Sets the key of the stored token and returns this request.
   */
  public OAuth2AccessTokenUpdate withAccessTokenKey(String accessTokenKey) {
    _accessTokenKey = accessTokenKey;
    return this;
  }

  /**
   * Sets the authorization server's token endpoint and returns this request.
   */
  public OAuth2AccessTokenUpdate withAccessTokenURL(String accessTokenURL) {
    _accessTokenURL = accessTokenURL;
    return this;
  }

  /**
   * Sets the client id and returns this request.
   */
  public OAuth2AccessTokenUpdate withClientId(String clientId) {
    _clientId = clientId;
    return this;
  }

  /**
   * Sets the client secret and returns this request.
   */
  public OAuth2AccessTokenUpdate withClientSecret(String clientSecret) {
    _clientSecret = clientSecret;
    return this;
  }

  /**
   * Sets how the client authenticates on refresh and returns this request.
   */
  public OAuth2AccessTokenUpdate withRefreshAuthScheme(String refreshAuthScheme) {
    _refreshAuthScheme = refreshAuthScheme;
    return this;
  }

  /**
   * Sets the highest token version seen and returns this request.
   */
  public OAuth2AccessTokenUpdate withVersion(long version) {
    _version = version;
    return this;
  }
}
