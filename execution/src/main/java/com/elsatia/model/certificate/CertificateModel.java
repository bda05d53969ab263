package com.elsatia.model.certificate;

import java.io.File;

/**
 * The model of a certificate component: a PKCS12 key store file and its encrypted password.
 */
public class CertificateModel {

  private final Type _type;
  private final File _keyStoreFile;
  private final String _encryptedPassword;

  /**
   * Creates a certificate model.
   *
   * @param type the certificate type, may be null when unknown
   * @param keyStoreFile the PKCS12 key store file
   * @param encryptedPassword the key store password, encrypted with the account crypto context; may be null
   */
  public CertificateModel(Type type, File keyStoreFile, String encryptedPassword) {
    _type = type;
    _keyStoreFile = keyStoreFile;
    _encryptedPassword = encryptedPassword;
  }

  /**
   * @return the certificate type
   */
  public Type getType() {
    return _type;
  }

  /**
   * @return the PKCS12 key store file
   */
  public File getKeyStoreFile() {
    return _keyStoreFile;
  }

  /**
   * @return the key store password encrypted with the account crypto context, or null
   */
  public String getEncryptedPassword() {
    return _encryptedPassword;
  }
}
