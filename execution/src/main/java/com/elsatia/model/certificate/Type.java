package com.elsatia.model.certificate;

/**
 * The kind of a certificate: with a private key or public only.
 */
public enum Type {
  /** A key store holding a private key and its certificate chain. */
  PRIVATE,
  /** A key store holding public certificates only. */
  PUBLIC
}
