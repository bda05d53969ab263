package com.elsatia.container.config;

import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of one account hosted by a container: its directories, settings, crypto context and
 * per-account services. Instances are made by {@link ContainerConfig} from the sub-directories of
 * {@code <containerDir>/accounts}.
 */
public class AccountConfig {
  /** Document bytes kept in memory by the default disk persistence before overflowing to disk. */
  static final long DEFAULT_MEMORY_CACHE_LIMIT = 1024L * 1024L;

  private static final String SECRET_FILE = "account.secret";

  private final ContainerConfig _containerConfig;
  private final String _accountId;
  private final File _accountDir;
  private final Map<String, Service> _services = new HashMap<String, Service>();
  private CryptoContext _cryptoContext;

  AccountConfig(ContainerConfig containerConfig, String accountId, File accountDir) {
    _containerConfig = containerConfig;
    _accountId = accountId;
    _accountDir = accountDir;
  }

  /**
   * Returns the account id.
   */
  public String getAccountId() {
    return _accountId;
  }

  /**
   * Returns the configuration of the container hosting the account.
   */
  public ContainerConfig getContainerConfig() {
    return _containerConfig;
  }

  /**
   * Returns the identifier of the container that effectively runs the account's work.
   */
  public String getEffectiveContainerIdentifier() {
    return _containerConfig.getContainerIdentifier();
  }

  /**
   * Throws when the account is not active (its directory is gone).
   *
   * @throws InvalidAccountException if the account is inactive
   */
  public void verifyAccountIsActive() {
    if (getState() != ContainerConfig.AccountState.EXISTING) {
      throw new InvalidAccountException("Account " + _accountId + " is not active");
    }
  }

  ContainerConfig.AccountState getState() {
    return _accountDir.isDirectory() ? ContainerConfig.AccountState.EXISTING : ContainerConfig.AccountState.REMOVED;
  }

  /**
   * Returns the service of the given factory for this account, creating it with
   * {@code factory.create(this)} on first use (once per account and service name).
   */
  @SuppressWarnings("unchecked")
  public <T> T getService(ServiceRegistry.Factory factory) {
    String name = factory.getServiceName();
    synchronized (_services) {
      Service service = _services.get(name);
      if (service == null) {
        service = factory.create(this);
        _services.put(name, service);
      }
      return (T) service;
    }
  }

  /**
   * Returns the account directory.
   */
  public File getAccountDirectory() {
    return _accountDir;
  }

  /**
   * Returns the root of the execution directories ({@code current/}, {@code history/}, ...).
   */
  public File getExecutionDirectory() {
    return new File(_accountDir, "execution");
  }

  /**
   * Returns the directory for temporary files of the account.
   */
  public File getTmpDirectory() {
    return new File(_accountDir, "tmp");
  }

  /**
   * Returns the shared data directory.
   */
  public File getDataDirectory() {
    return new File(_accountDir, "data");
  }

  /**
   * Returns the directory archived data is moved to.
   */
  public File getArchiveDataDir() {
    return new File(_accountDir, "archive");
  }

  /**
   * Returns the shared temporary data directory.
   */
  public File getTempDataDirectory() {
    return new File(_accountDir, "tempdata");
  }

  /**
   * Returns the local data directory, or the shared one when the container has no local storage.
   */
  public File getLocalDataDirectory() {
    return hasLocalStorage() ? new File(getLocalDirectory(), "data") : getDataDirectory();
  }

  /**
   * Returns the local temporary data directory, or the shared one when the container has no local storage.
   */
  public File getLocalTempDataDirectory() {
    return hasLocalStorage() ? new File(getLocalDirectory(), "tempdata") : getTempDataDirectory();
  }

  /**
   * Returns the directory of the stored auth tokens.
   */
  public File getAuthTokenDirectory() {
    return new File(_accountDir, "authtoken");
  }

  /**
   * Returns the directory of the control id databases.
   */
  public File getControlIdDir() {
    return new File(_accountDir, "controlid");
  }

  /**
   * Returns the directory of the persistent counters.
   */
  public File getCountersDirectory() {
    return new File(_accountDir, "counters");
  }

  /**
   * Returns true when the container keeps data on local storage.
   */
  public boolean hasLocalStorage() {
    return _containerConfig.isSwitchOn("localStorage");
  }

  /**
   * Returns true when the temporary data of every execution is purged as soon as it is done.
   */
  public boolean isPurgeImmediately() {
    return _containerConfig.isSwitchOn("purgeImmediately");
  }

  /**
   * Returns the path of the compiled-script cache: local when the container has local storage.
   */
  public String getLocalOrSharedScriptCachePath() {
    File base = hasLocalStorage() ? getLocalDirectory() : _accountDir;
    return new File(base, "script").getPath();
  }

  /**
   * Returns the elapsed time (ms) above which a low-latency execution is logged as slow; -1 means never.
   * Read from container property {@code com.elsatia.container.lowLatencyProcessElapsedWarnThreshold}.
   */
  public long getLowLatencyProcessElapsedWarnThreshold() {
    return _containerConfig.getLongContainerProperty(
        "com.elsatia.container.lowLatencyProcessElapsedWarnThreshold", -1L);
  }

  /**
   * Returns a new default (disk) persistence configuration on every call.
   */
  public PersistenceConfig getDefaultPersistenceConfig() {
    return new FullPersistenceConfig(PersistenceConfigType.DISK, getDataDirectory(), getTempDataDirectory(), null,
        PersistenceHoldability.DEFAULT, DEFAULT_MEMORY_CACHE_LIMIT, false, false);
  }

  /**
   * Returns a new in-memory persistence configuration on every call.
   */
  public PersistenceConfig getDefaultMemoryPersistenceConfig() {
    return new FullPersistenceConfig(PersistenceConfigType.MEMORY, getDataDirectory(), getTempDataDirectory(), null,
        PersistenceHoldability.DEFAULT, Long.MAX_VALUE, false, false);
  }

  /**
   * Returns the crypto context of the account. Its secret is container property
   * {@code com.elsatia.account.<id>.secret}, or else a random secret generated once and kept in
   * {@code <accountDir>/account.secret}.
   */
  public synchronized CryptoContext getCryptoContext() {
    if (_cryptoContext == null) {
      String secret = _containerConfig.getContainerProperty("com.elsatia.account." + _accountId + ".secret");
      if (secret == null || secret.trim().isEmpty()) {
        secret = loadOrCreateSecret(new File(_accountDir, SECRET_FILE));
      }
      _cryptoContext = new CryptoContext(secret.trim());
    }
    return _cryptoContext;
  }

  private File getLocalDirectory() {
    return new File(new File(_containerConfig.getContainerDirectory(), "local"), _accountId);
  }

  /**
   * Reads a secret file, or creates it with a new random secret when it does not exist.
   */
  static String loadOrCreateSecret(File file) {
    try {
      if (!file.exists()) {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String secret = Base64.getEncoder().encodeToString(random);
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        try {
          Files.write(file.toPath(), secret.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW,
              StandardOpenOption.WRITE);
          return secret;
        } catch (FileAlreadyExistsException e) {
          // created concurrently: use that one
        }
      }
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read or create secret file " + file, e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AccountConfig)) {
      return false;
    }
    AccountConfig other = (AccountConfig) o;
    return _containerConfig == other._containerConfig && _accountId.equals(other._accountId);
  }

  @Override
  public int hashCode() {
    return _accountId.hashCode();
  }

  @Override
  public String toString() {
    return "Account[" + _accountId + "]";
  }
}
