package com.elsatia.model.connector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Additional claims put into a JWT assertion.
 */
public class JwtExtendedClaims implements Serializable {

  private static final long serialVersionUID = 1L;

  private List<KeyValuePair> _claims;

  /**
   * Returns the live list of claims, never null.
   */
  public List<KeyValuePair> getClaims() {
    if (_claims == null) {
      _claims = new ArrayList<>();
    }
    return _claims;
  }

  /**
   * Adds the given claims and returns this object.
   */
  public JwtExtendedClaims withClaims(Collection<KeyValuePair> claims) {
    if (claims != null) {
      getClaims().addAll(claims);
    }
    return this;
  }
}
