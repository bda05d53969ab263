package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.model.certificate.CertificateModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Gives access to the certificates of an account: certificate passwords, the account trust store and SSL contexts.
 */
public final class CertificateFactory {

  /** The file name of the account trust store (PKCS12) in the component directory. */
  public static final String TRUST_STORE_FILE = "truststore.p12";
  /** The container property holding the trust store password; without it the store is read without one. */
  public static final String TRUST_STORE_PASSWORD_PROPERTY = "com.elsatia.container.trustStorePassword";

  private final AccountConfig _accountConfig;

  private CertificateFactory(AccountConfig accountConfig) {
    _accountConfig = accountConfig;
  }

  /**
   * Returns the certificate factory of an account.
   *
   * @param accountConfig the account
   * @return the factory
   */
  public static CertificateFactory getInstance(AccountConfig accountConfig) {
    return new CertificateFactory(accountConfig);
  }

  /**
   * Returns the account trust store, {@code <accountDir>/component/truststore.p12}.
   *
   * @return the trust store, or null when the account has none
   * @throws GeneralSecurityException if the trust store exists but cannot be read
   */
  public KeyStore getTrustStoreIfAvailable() throws GeneralSecurityException {
    File file = new File(ComponentFactory.getComponentDirectory(_accountConfig), TRUST_STORE_FILE);
    if (!file.isFile()) {
      return null;
    }
    String password = _accountConfig.getContainerConfig().getContainerProperty(TRUST_STORE_PASSWORD_PROPERTY);
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file)) {
      keyStore.load(in, password != null ? password.toCharArray() : null);
    } catch (IOException e) {
      throw new KeyStoreException("Unable to read trust store " + file, e);
    }
    return keyStore;
  }

  /**
   * Decrypts the key store password of a certificate with the account crypto context.
   *
   * @param model the certificate model
   * @param accountConfig the account owning the certificate
   * @return the password, or null when the certificate has none
   */
  public static String getDecryptedPasswordString(CertificateModel model, AccountConfig accountConfig) {
    String encrypted = model.getEncryptedPassword();
    return encrypted != null ? accountConfig.getCryptoContext().decrypt(encrypted) : null;
  }

  /**
   * Creates a TLS context. A null trust store uses the JDK default trust, a null client store sends no client key.
   *
   * @param trustStore the certificates to trust, may be null
   * @param clientStore the client key store, may be null
   * @param password the password of the client keys, may be null
   * @return the initialized SSL context
   * @throws GeneralSecurityException if a store cannot be used
   */
  public static SSLContext createSSLContext(KeyStore trustStore, KeyStore clientStore, char[] password)
      throws GeneralSecurityException {
    KeyManager[] keyManagers = null;
    if (clientStore != null) {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(clientStore, password);
      keyManagers = kmf.getKeyManagers();
    }
    TrustManager[] trustManagers = null;
    if (trustStore != null) {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trustStore);
      trustManagers = tmf.getTrustManagers();
    }
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers, trustManagers, null);
    return context;
  }
}
