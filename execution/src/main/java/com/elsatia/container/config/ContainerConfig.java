package com.elsatia.container.config;

import com.elsatia.container.config.lifecycle.WorkHandler;
import com.elsatia.util.LogUtil;
import com.elsatia.util.management.ServiceRegistry;
import com.elsatia.util.retry.DurationRetry;
import com.elsatia.util.retry.RetryStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The configuration of a container, read from a container directory:
 * {@code <containerDir>/container.properties} holds the settings (at least {@code com.elsatia.container.id}),
 * and every sub-directory of {@code <containerDir>/accounts} is a hosted account.
 */
public class ContainerConfig {
  private static final Logger LOG = LogUtil.getLogger(ContainerConfig.class);

  /** A log level between INFO and WARNING. */
  public static final Level INFO_WARN = new ContainerLevel("INFO_WARN", 850);

  /** A retry policy for quick operations: 3 retries within 10 seconds. */
  public static final RetryStrategy SHORT_RETRY = new DurationRetry(LOG, 3, 10000L, new int[] { 1, 2, 3 });

  /** A retry policy for slower operations: 9 retries within 60 seconds. */
  public static final RetryStrategy MEDIUM_RETRY = new DurationRetry(LOG, 9, 60000L,
      new int[] { 1, 1, 2, 3, 5, 5, 10, 10, 10 });

  /** The name of the settings file in the container directory. */
  public static final String PROPERTIES_FILE = "container.properties";

  private static final String PREFIX = "com.elsatia.container.";
  private static final DateTimeFormatter DATE_DIRECTORY = DateTimeFormatter.ofPattern("yyyy-MM-dd")
      .withZone(ZoneOffset.UTC);

  /**
   * The state of a hosted account.
   */
  public enum AccountState {
    /** The account directory exists. */
    EXISTING,
    /** The account directory was removed. */
    REMOVED
  }

  private final File _containerDir;
  private final Properties _properties = new Properties();
  private final String _containerId;
  private final Map<String, AccountConfig> _accounts;
  private final ServiceRegistry _serviceRegistry = new ServiceRegistry();
  private final StatusEventManager _statusEventManager = new StatusEventManager();
  private final ContainerClassLoaderFactory _classLoaderFactory =
      new ContainerClassLoaderFactory(ContainerConfig.class.getClassLoader());
  private final List<WorkHandler> _lifecycleHandlers = new CopyOnWriteArrayList<WorkHandler>();
  private volatile ContainerStatus _status = ContainerStatus.INITIALIZING;
  private volatile String _shutdownReason;
  private CryptoContext _cryptoContext;

  /**
   * Reads the container directory.
   *
   * @throws IOException if container.properties cannot be read or lacks com.elsatia.container.id
   */
  public ContainerConfig(File containerDir) throws IOException {
    _containerDir = containerDir;
    try (InputStream in = new FileInputStream(new File(containerDir, PROPERTIES_FILE))) {
      _properties.load(in);
    }
    _containerId = trim(_properties.getProperty(PREFIX + "id"));
    if (_containerId == null) {
      throw new IOException("Missing " + PREFIX + "id in " + new File(containerDir, PROPERTIES_FILE));
    }
    Map<String, AccountConfig> accounts = new TreeMap<String, AccountConfig>();
    File[] accountDirs = new File(containerDir, "accounts").listFiles();
    if (accountDirs != null) {
      for (File dir : accountDirs) {
        if (dir.isDirectory()) {
          accounts.put(dir.getName(), new AccountConfig(this, dir.getName(), dir));
        }
      }
    }
    _accounts = Collections.unmodifiableMap(accounts);
  }

  /**
   * Formats a time as the date directory {@code yyyy-MM-dd} (UTC, 10 characters).
   */
  public static String formatDateDirectory(long millis) {
    return DATE_DIRECTORY.format(Instant.ofEpochMilli(millis));
  }

  File getContainerDirectory() {
    return _containerDir;
  }

  // ---- accounts

  /**
   * Returns the configuration of a hosted account, or null when the id is not hosted here.
   */
  public AccountConfig getAccountConfig(String accountId) {
    return accountId == null ? null : _accounts.get(accountId);
  }

  /**
   * Returns every hosted account.
   */
  public Collection<AccountConfig> getContainerAccounts() {
    return _accounts.values();
  }

  /**
   * Returns the hosted accounts in the given state.
   */
  public Collection<AccountConfig> getContainerAccounts(AccountState state) {
    List<AccountConfig> result = new ArrayList<AccountConfig>();
    for (AccountConfig account : _accounts.values()) {
      if (account.getState() == state) {
        result.add(account);
      }
    }
    return result;
  }

  /**
   * Returns true when the account is hosted by this container.
   */
  public boolean isContainerAccount(String accountId) {
    return getAccountConfig(accountId) != null;
  }

  /**
   * Returns the id of the container's own account (setting {@code com.elsatia.container.accountId}), or "".
   */
  public String getContainerAccountId() {
    String id = getContainerProperty(PREFIX + "accountId");
    return id == null ? "" : id.trim();
  }

  // ---- properties

  /**
   * Returns a setting, or null.
   */
  public String getContainerProperty(String key) {
    return _properties.getProperty(key);
  }

  /**
   * Returns an int setting, or the default when it is missing or not a number.
   */
  public int getIntContainerProperty(String key, int defaultValue) {
    String value = trim(getContainerProperty(key));
    if (value != null) {
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        LOG.warning("Invalid int value for " + key + ": " + value);
      }
    }
    return defaultValue;
  }

  /**
   * Returns a long setting, or the default when it is missing or not a number.
   */
  public long getLongContainerProperty(String key, long defaultValue) {
    String value = trim(getContainerProperty(key));
    if (value != null) {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        LOG.warning("Invalid long value for " + key + ": " + value);
      }
    }
    return defaultValue;
  }

  boolean isSwitchOn(String switchName) {
    return Boolean.parseBoolean(trim(getContainerProperty(PREFIX + switchName)));
  }

  // ---- identity

  /**
   * Returns the container id.
   */
  public String getContainerIdentifier() {
    return _containerId;
  }

  /**
   * Returns the container name (defaults to the id).
   */
  public String getContainerName() {
    String name = trim(getContainerProperty(PREFIX + "name"));
    return name != null ? name : _containerId;
  }

  /**
   * Returns the URL of the platform serving this container, or null.
   */
  public String getContainerUrl() {
    return trim(getContainerProperty(PREFIX + "url"));
  }

  /**
   * Returns the external host name of the container, or null.
   */
  public String getExternalHostname() {
    return trim(getContainerProperty(PREFIX + "externalHostname"));
  }

  /**
   * Returns the id of the local host within a multi-host container, or null.
   */
  public String getLocalHostId() {
    return trim(getContainerProperty(PREFIX + "localHostId"));
  }

  /**
   * Returns the detail of the local host, or null.
   */
  public String getLocalHostDetail() {
    return trim(getContainerProperty(PREFIX + "localHostDetail"));
  }

  // ---- services and lifecycle

  /**
   * Returns the registry of the container services.
   */
  public ServiceRegistry getServiceRegistry() {
    return _serviceRegistry;
  }

  /**
   * Returns the registered service of that name, or null.
   */
  public Object getService(String name) {
    return _serviceRegistry.getService(name);
  }

  /**
   * Adds a handler that the container drains at shutdown.
   */
  public void addLifecycleHandler(WorkHandler handler) {
    _lifecycleHandlers.add(handler);
  }

  /**
   * Returns the container status (INITIALIZING until the container sets it).
   */
  public ContainerStatus getStatus() {
    return _status;
  }

  /**
   * Sets the container status.
   */
  public void setStatus(ContainerStatus status) {
    _status = status;
  }

  /**
   * Returns why the container shuts down, or null.
   */
  public String getShutdownReason() {
    return _shutdownReason;
  }

  /**
   * Sets why the container shuts down; the container calls it before it stops the engine.
   */
  public void setShutdownReason(String shutdownReason) {
    _shutdownReason = shutdownReason;
  }

  /**
   * Returns the manager of the status events of this container.
   */
  public StatusEventManager getStatusEventManager() {
    return _statusEventManager;
  }

  // ---- switches

  /**
   * Returns true when executions run in forked processes.
   */
  public boolean isForkingProcessExecutionMode() {
    return isSwitchOn("forkingProcessExecutionMode");
  }

  /**
   * Returns true when deployment guids are cached.
   */
  public boolean isDeploymentGuidCacheEnabled() {
    return isSwitchOn("deploymentGuidCacheEnabled");
  }

  /**
   * Returns true when nested executions share the scripting engines of their parent.
   */
  public boolean isEnableSingletonScriptingEngine() {
    return isSwitchOn("enableSingletonScriptingEngine");
  }

  /**
   * Returns true when setting a null context class loader is logged.
   */
  public boolean isNullClassloaderLoggingEnabled() {
    return isSwitchOn("nullClassloaderLoggingEnabled");
  }

  /**
   * Returns true when documents are shared between processes only when needed.
   */
  public boolean isOnlyShareDocumentsIfNeeded() {
    return isSwitchOn("onlyShareDocumentsIfNeeded");
  }

  /**
   * Returns true when only signed scripts may run for accounts other than the container account.
   */
  public boolean isDisablePrivateCode() {
    return isSwitchOn("disablePrivateCode");
  }

  // ---- settings

  /**
   * Returns the class name of the alert handler, or null for no alerts.
   */
  public String getAlertHandlerClass() {
    return trim(getContainerProperty(PREFIX + "alertHandlerClass"));
  }

  /**
   * Returns the number of two-character directory levels of the execution history (at least 0).
   */
  public int getExecutionDirNestLevel() {
    return Math.max(0, getIntContainerProperty(PREFIX + "executionDirNestLevel", 0));
  }

  /**
   * Returns the digest of script cache keys (setting {@code com.elsatia.container.scriptDigestingMethod},
   * default HASH_CODE).
   */
  public ScriptDigestingMethod getScriptDigestMethod() {
    String value = trim(getContainerProperty(PREFIX + "scriptDigestingMethod"));
    if (value != null) {
      try {
        return ScriptDigestingMethod.valueOf(value.toUpperCase());
      } catch (IllegalArgumentException e) {
        LOG.warning("Invalid script digesting method: " + value);
      }
    }
    return ScriptDigestingMethod.HASH_CODE;
  }

  /**
   * Returns the crypto context of the container. Its secret is setting {@code com.elsatia.container.secret},
   * or else a random secret generated once and kept in {@code <containerDir>/container.secret}.
   */
  public synchronized CryptoContext getCryptoContext() {
    if (_cryptoContext == null) {
      String secret = trim(getContainerProperty(PREFIX + "secret"));
      if (secret == null) {
        secret = AccountConfig.loadOrCreateSecret(new File(_containerDir, "container.secret"));
      }
      _cryptoContext = new CryptoContext(secret);
    }
    return _cryptoContext;
  }

  /**
   * Returns the user library directories ({@code <containerDir>/user_lib}); the jars of their
   * {@code script/} sub-directories form the script class path.
   */
  public List<File> getUserLibDirectories() {
    return Collections.singletonList(new File(_containerDir, "user_lib"));
  }

  /**
   * Returns the factory of the container class loaders.
   */
  public ContainerClassLoaderFactory getClassLoaderFactory() {
    return _classLoaderFactory;
  }

  @Override
  public String toString() {
    return "Container[" + _containerId + "]";
  }

  private static String trim(String value) {
    if (value == null) {
      return null;
    }
    value = value.trim();
    return value.isEmpty() ? null : value;
  }

  /**
   * The custom log level type.
   */
  private static final class ContainerLevel extends Level {
    private static final long serialVersionUID = 1L;

    ContainerLevel(String name, int value) {
      super(name, value);
    }
  }
}
