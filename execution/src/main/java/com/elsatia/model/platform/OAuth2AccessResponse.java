package com.elsatia.model.platform;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The token service's answer: the access token as {@code TK:<key>:{json}} or {@code TO:{json}}, whose
 * access_token and refresh_token values are encrypted for the account, and the token's version.
 */
@XmlRootElement(name = "OAuth2AccessResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class OAuth2AccessResponse {

  @XmlElement(name = "accessToken")
  private String _accessToken;
  @XmlElement(name = "version")
  private long _version;

  /**
   * Returns the access token value.
   */
  public String getAccessToken() {
    return _accessToken;
  }

  /**
   * Returns the token version.
   */
  public long getVersion() {
    return _version;
  }
}
