package com.elsatia.connector.api;

import java.security.KeyStore;

/**
 * A key store holding a private key, with its password.
 */
public class PrivateKeyStore {

  private final KeyStore _keyStore;
  private final String _password;

  /**
   * @param keyStore the key store
   * @param password the password of the store and its keys, may be null
   */
  public PrivateKeyStore(KeyStore keyStore, String password) {
    _keyStore = keyStore;
    _password = password;
  }

  /**
   * @return the password of the store and its keys, may be null
   */
  public String getPassword() {
    return _password;
  }

  /**
   * @return the key store
   */
  public KeyStore getKeyStore() {
    return _keyStore;
  }
}
