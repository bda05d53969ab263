package com.elsatia.connector.api;

import java.security.KeyStore;

/**
 * A key store holding public certificates to trust.
 */
public class PublicKeyStore {

  private final KeyStore _keyStore;

  /**
   * @param keyStore the key store
   */
  public PublicKeyStore(KeyStore keyStore) {
    _keyStore = keyStore;
  }

  /**
   * @return the key store
   */
  public KeyStore getKeyStore() {
    return _keyStore;
  }
}
