package com.elsatia.model.connector;

import java.io.Serializable;

/**
 * The settings of the JWT assertion sent with the JWT bearer grant: claims, expiration and signature.
 */
public class JwtAssertionParameters implements Serializable {

  private static final long serialVersionUID = 1L;

  private JwtSignatureAlgorithm _signatureAlgorithm;
  private JwtSignatureKey _signatureKey;
  private String _issuer;
  private String _subject;
  private String _audience;
  private long _expiration;
  private JwtExtendedClaims _extendedClaims;
  private JwtIdGeneratorMethod _idGeneratorMethod;

  /**
   * Returns the signature algorithm; null means unsigned.
   */
  public JwtSignatureAlgorithm getSignatureAlgorithm() {
    return _signatureAlgorithm;
  }

  /**
   * Sets the signature algorithm.
   */
  public void setSignatureAlgorithm(JwtSignatureAlgorithm signatureAlgorithm) {
    _signatureAlgorithm = signatureAlgorithm;
  }

  /**
   * Returns the signature key, creating an empty one if none is set.
   */
  public JwtSignatureKey safeGetSignatureKey() {
    if (_signatureKey == null) {
      _signatureKey = new JwtSignatureKey();
    }
    return _signatureKey;
  }

  /**
   * Sets the signature key.
   */
  public void setSignatureKey(JwtSignatureKey signatureKey) {
    _signatureKey = signatureKey;
  }

  /**
   * Returns the "iss" claim.
   */
  public String getIssuer() {
    return _issuer;
  }

  /**
   * Sets the "iss" claim.
   */
  public void setIssuer(String issuer) {
    _issuer = issuer;
  }

  /**
   * Returns the "sub" claim.
   */
  public String getSubject() {
    return _subject;
  }

  /**
   * Sets the "sub" claim.
   */
  public void setSubject(String subject) {
    _subject = subject;
  }

  /**
   * Returns the "aud" claim.
   */
  public String getAudience() {
    return _audience;
  }

  /**
   * Sets the "aud" claim.
   */
  public void setAudience(String audience) {
    _audience = audience;
  }

  /**
   * Returns the lifetime of the assertion in seconds; zero or less means no "exp" claim.
   */
  public long getExpiration() {
    return _expiration;
  }

  /**
   * Sets the lifetime of the assertion in seconds and returns this object.
   */
  public JwtAssertionParameters withExpiration(long seconds) {
    _expiration = seconds;
    return this;
  }

  /**
   * Returns the extended claims, never null.
   */
  public JwtExtendedClaims getExtendedClaims() {
    if (_extendedClaims == null) {
      _extendedClaims = new JwtExtendedClaims();
    }
    return _extendedClaims;
  }

  /**
   * Replaces the extended claims and returns this object.
   */
  public JwtAssertionParameters withExtendedClaims(JwtExtendedClaims extendedClaims) {
    _extendedClaims = extendedClaims;
    return this;
  }

  /**
   * Sets how the assertion id is generated.
   */
  public void setIdGeneratorMethod(JwtIdGeneratorMethod idGeneratorMethod) {
    _idGeneratorMethod = idGeneratorMethod;
  }
}
