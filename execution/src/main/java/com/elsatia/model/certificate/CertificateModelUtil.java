package com.elsatia.model.certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Loads the key stores of certificate models.
 */
public final class CertificateModelUtil {

  private CertificateModelUtil() {
  }

  /**
   * Loads the PKCS12 key store of a certificate model.
   *
   * @param model the certificate model
   * @param password the decrypted key store password, may be null
   * @return the loaded key store
   * @throws GeneralSecurityException if the key store cannot be read with the password
   * @throws IOException if the key store file cannot be read
   */
  public static KeyStore loadPrivateKeyStore(CertificateModel model, String password)
      throws GeneralSecurityException, IOException {
    if (model.getKeyStoreFile() == null) {
      throw new IOException("The certificate has no key store file");
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(model.getKeyStoreFile())) {
      keyStore.load(in, password != null ? password.toCharArray() : null);
    }
    return keyStore;
  }
}
