package com.elsatia.model.connector;

/**
 * The algorithms a JWT assertion can be signed with. Every constant is named like the jjwt
 * {@code io.jsonwebtoken.SignatureAlgorithm} constant it maps to, and its value is the JWA name ("none", "RS256", ...).
 */
public enum JwtSignatureAlgorithm {

  NONE("none"),
  HS256("HS256"),
  HS384("HS384"),
  HS512("HS512"),
  RS256("RS256"),
  RS384("RS384"),
  RS512("RS512"),
  ES256("ES256"),
  ES384("ES384"),
  ES512("ES512"),
  PS256("PS256"),
  PS384("PS384"),
  PS512("PS512");

  private final String _value;

  JwtSignatureAlgorithm(String value) {
    _value = value;
  }

  /**
   * Returns the algorithm with the given JWA name, ignoring case; null for null.
   *
   * @throws IllegalArgumentException for an unknown name
   */
  public static JwtSignatureAlgorithm fromValue(String value) {
    if (value == null) {
      return null;
    }
    for (JwtSignatureAlgorithm algorithm : values()) {
      if (algorithm._value.equalsIgnoreCase(value)) {
        return algorithm;
      }
    }
    throw new IllegalArgumentException(value);
  }
}
