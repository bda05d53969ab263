package com.elsatia.container.config;

/**
 * How a script text is reduced to the key of the compiled-script cache.
 */
public enum ScriptDigestingMethod {
  /** The 32-bit String hash code. */
  HASH_CODE,
  /** A SHA-256 digest. */
  SHA256,
  /** A SHA-512 digest. */
  SHA512
}
