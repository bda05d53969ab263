package com.elsatia.model.platform;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request to the platform's token service for the access token stored under a key.
 */
@XmlRootElement(name = "OAuth2AccessTokenRetrieve")
@XmlAccessorType(XmlAccessType.FIELD)
public class OAuth2AccessTokenRetrieve {

  @XmlElement(name = "accessTokenKey")
  private String _accessTokenKey;
  @XmlElement(name = "version")
  private long _version;

  /**
   * Sets the key of the stored token and returns this request.
   */
  public OAuth2AccessTokenRetrieve withAccessTokenKey(String accessTokenKey) {
    _accessTokenKey = accessTokenKey;
    return this;
  }

  /**
   * Sets the highest token version seen and returns this request.
   */
  public OAuth2AccessTokenRetrieve withVersion(long version) {
    _version = version;
    return this;
  }
}
