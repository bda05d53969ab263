package com.elsatia.container.config;

import org.apache.commons.codec.digest.DigestUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts values with a secret of the container or an account: AES/GCM/NoPadding with the
 * first 16 bytes of SHA-256(secret) as key; the output is Base64(12-byte random IV || ciphertext+tag).
 */
public class CryptoContext {
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final SecretKeySpec _key;

  /**
   * Creates a context for the given secret.
   */
  public CryptoContext(String secret) {
    if (secret == null || secret.isEmpty()) {
      throw new IllegalArgumentException("secret is empty");
    }
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
      _key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("SHA-256 is not available", e);
    }
  }

  /**
   * Encrypts a value; null stays null.
   */
  public String encrypt(String value) {
    if (value == null) {
      return null;
    }
    try {
      byte[] iv = new byte[IV_LENGTH];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, _key, new GCMParameterSpec(TAG_BITS, iv));
      byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      byte[] out = new byte[IV_LENGTH + encrypted.length];
      System.arraycopy(iv, 0, out, 0, IV_LENGTH);
      System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
      return Base64.getEncoder().encodeToString(out);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Encryption failed", e);
    }
  }

  /**
   * Decrypts a value made by {@link #encrypt}; null stays null.
   *
   * @throws IllegalArgumentException when the value was not encrypted with this context's secret
   */
  public String decrypt(String value) {
    if (value == null) {
      return null;
    }
    try {
      byte[] in = Base64.getDecoder().decode(value.trim());
      if (in.length <= IV_LENGTH) {
        throw new IllegalArgumentException("Encrypted value is too short");
      }
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, _key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
      byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
      return new String(plain, StandardCharsets.UTF_8);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Value cannot be decrypted with this secret", e);
    }
  }

  /**
   * Checks a signature token of some data: the token must be the encryption (with this secret) of the
   * lower-case hex SHA-256 of the data. A null or invalid token is not verified.
   */
  public boolean verify(String token, String data) {
    if (token == null || data == null) {
      return false;
    }
    try {
      return DigestUtils.sha256Hex(data).equals(decrypt(token));
    } catch (IllegalArgumentException e) {
      return false;
    }
  }
}
