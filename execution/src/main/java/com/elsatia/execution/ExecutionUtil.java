package com.elsatia.execution;

import com.elsatia.component.CertificateFactory;
import com.elsatia.component.ComponentFactory;
import com.elsatia.connector.api.PrivateKeyStore;
import com.elsatia.connector.api.PublicKeyStore;
import com.elsatia.connector.factory.ConnectorManager;
import com.elsatia.container.config.AtomEvent;
import com.elsatia.dataparser.DataParser;
import com.elsatia.dataparser.DataParserException;
import com.elsatia.dataparser.DataParserFactory;
import com.elsatia.model.event.StatusEvent;
import com.elsatia.model.platform.Component;
import com.elsatia.store.ReadStore;
import com.elsatia.store.StoreFactory;
import com.elsatia.store.WriteStore;
import com.elsatia.util.Counter;
import com.elsatia.util.StringUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * A utility class to help connectors and other execution extensions.
 *
 * @see ExecutionManager
 */
public class ExecutionUtil {
  // cannot create an instance of this class
  private ExecutionUtil() {
  }
  
  /**
   * Returns the external hostname configured for the current container.
   *
   * @return the external hostname of the current container
   */
  public static String getExternalHostname() {
    // Like most helpers in this class, this resolves through ExecutionManager.getCurrent(), so it
    // must be called while an execution is current.
    return ExecutionManager.getCurrent().getContainerConfig().getExternalHostname();
  }

  /**
   * Returns the value of a runtime execution property for the current process run.
   *
   * @param key the property key
   * @return the property value, or {@code null} if not defined
   */
  public static String getRuntimeExecutionProperty(String key) {
    // The value is read from the current task's callable, not from the task configuration's
    // properties.
    return ExecutionManager.getCurrent().getCallable().getRuntimeExecutionProperty(key);
  }

  /**
   * Returns the value of an execution property.
   *
   * @param key the property key
   * @return the property value, or {@code null} if not defined
   */
  public static String getExecutionProperty(String key) {
    ExecutionTask task = ExecutionManager.getCurrent();
    // Execution properties are scoped by the current task's dynamic property context, and the
    // factory is chosen per account.
    return ExecutionPropertiesFactory.getInstance(task.getAccountConfig()).getProperty(task.getDynamicPropertyContext(), key);
  }

  /**
   * Sets the value of an execution property.
   *
   * @param key the property key
   * @param value the property value
   */
  public static void setExecutionProperty(String key, String value) {
    ExecutionTask task = ExecutionManager.getCurrent();
    // This writes in the same dynamic property context that getExecutionProperty reads from.
    ExecutionPropertiesFactory.getInstance(task.getAccountConfig()).setProperty(task.getDynamicPropertyContext(), key, value);
  }
  
  /**
   * Returns the value of a system, connector, or shape scoped property for the current process run.
   * 
   * @param key
   *        the property key
   * 
   * @return the property value, or {@code null} if not defined
   * 
   * @deprecated use {@link #getExecutionProperty(String)}
   */
  @Deprecated
  public static String getProperty(String key) {
    // This makes the same call as getDynamicProcessProperty, so both read one store.
    return ExecutionManager.getCurrent().getProperty(key);
  }
  
  /**
   * Sets the value of a system, connector, or shape scoped property for the current process run.
   *
   * @param key
   *        the property key
   * @param value
   *        the property value
   * @param persist
   *        {@code true} to persist this property
   *
   * @deprecated use {@link #setExecutionProperty(String, String)}
   */
  @Deprecated
  public static void setProperty(String key, String value, boolean persist) {
    // This makes the same call as setDynamicProcessProperty.
    ExecutionManager.getCurrent().setProperty(key, value, persist);
  }

  /**
   * Returns the value of a dynamic process property for the current process run.
   *
   * @param key
   *        the property key
   *
   * @return the property value, or {@code null} if not defined
   */
  public static String getDynamicProcessProperty(String key) {
    // This reads the same store as the deprecated getProperty.
    return ExecutionManager.getCurrent().getProperty(key);
  }

  /**
   * Sets the value of a dynamic process property for the current process run.
   *
   * @param key
   *        the property key
   * @param value
   *        the property value
   * @param persist
   *        {@code true} to persist this property
   */
  public static void setDynamicProcessProperty(String key, String value, boolean persist) {
    ExecutionManager.getCurrent().setProperty(key, value, persist);
  }

  /**
   * Returns the value of a defined runtime property for the indicated component ID.
   *
   * @param componentId
   *        the component (connector) ID for the property
   * @param propertyKey
   *        the property key
   *
   * @return the property value, or {@code null} if not defined
   */
  public static String getProcessProperty(String componentId, String propertyKey) {
    // These values are looked up per component ID, separately from the dynamic process properties.
    return ExecutionManager.getCurrent().getDefinedProperty(componentId, propertyKey);
  }

  /**
   * Sets the value of a defined runtime property for the execution.
   *
   * @param componentId
   *        the component (connector) ID for the property
   * @param propertyKey
   *        the property key
   * @param value
   *        the property value
   */
  public static void setProcessProperty(String componentId, String propertyKey, String value) {
    ExecutionManager.getCurrent().setDefinedProperty(componentId, propertyKey, value);
  }
  
  /**
   * Returns the configured connector manager for this execution's container.
   *
   * @return the configured connector manager
   */
  public static ConnectorManager getConnectorManager() {
    return ConnectorManager.getInstance(ExecutionManager.getCurrent().getContainerConfig());
  }
  
  /**
   * Returns the identified component from the current execution's directory.
   *
   * @param componentId
   *        the ID of the component
   *
   * @return the component
   */
  public static Component getComponent(String componentId) {
    ExecutionTask task = ExecutionManager.getCurrent();
    // The component is resolved within the current task's directory, so the same ID can yield
    // different components in different directories.
    return ComponentFactory.getInstance(task.getAccountConfig()).getComponent(componentId, task.getDirectory());
  }
  
  /**
   * Returns a list of the component IDs of components matching the filters, searching the current directory.
   *
   * @param type
   *        the component type
   * @param nameRegex
   *        the regular expression used to filter component names
   * @param properties
   *        the required component properties
   *
   * @return a list of the component IDs of matching components within the current directory
   */
  public static List<String> searchComponents(String type, String nameRegex, Properties properties) {
    ExecutionTask task = ExecutionManager.getCurrent();
    // Results are limited to the current task's directory.
    return ComponentFactory.getInstance(task.getAccountConfig()).searchComponents(type, nameRegex, properties, task.getDirectory());
  }

  /**
   * Returns a counter for the current execution that can be used as a sequence generator.
   *
   * @param counterName
   *        the name of the counter to create or retrieve
   * @param batchSize
   *        the number of counter values to pre-allocate
   *
   * @return a counter for the current execution
   *
   * @throws IOException
   *         if the counter cannot be obtained
   */
  public static Counter getCounter(String counterName, int batchSize) throws IOException {
    // The counter comes from the current task's dynamic data source. batchSize values are
    // allocated ahead per fetch.
    return ExecutionManager.getCurrent().getDynamicDataSource().getCounter(counterName, batchSize);
  }

  /**
   * Returns a data parser for the profile of the identified component.
   *
   * @param componentId
   *        the ID of the profile or shape
   *
   * @return the data parser
   *
   * @throws DataParserException
   *         if profile cannot be used to create a data parser
   *
   * @see #getDataParserProfileKey(String, String)
   */
  public static DataParser getDataParser(String componentId) throws DataParserException {
    ExecutionTask task = ExecutionManager.getCurrent();
    // The profile is resolved within the current task's directory and account.
    return DataParserFactory.getDataParser(componentId, task.getDirectory(), task.getAccountConfig());
  }
  
  /**
   * Returns a data parser for an alternate profile key in the shape indicated by {@code componentId}.
   *
   * @param componentId
   *        the ID of the shape
   * @param profileKeyExt
   *        an extension to the profile key
   *
   * @return the data parser
   *
   * @throws DataParserException
   *         if profile cannot be used to create a data parser
   */
  public static DataParser getDataParserProfileKey(String componentId, String profileKeyExt) throws DataParserException {
    ExecutionTask task = ExecutionManager.getCurrent();
    return DataParserFactory.getDataParserCustomProfileKey(componentId, profileKeyExt, task.getDirectory(),
        task.getAccountConfig());
  }

  /**
   * Creates a write store for the current execution's account.
   *
   * @see #createReadStore(WriteStore)
   *
   * @return a new write store
   */
  public static WriteStore createWriteStore() {
    return StoreFactory.createWriteStore(ExecutionManager.getCurrent().getAccountConfig());
  }

  /**
   * Creates a read store for reading the objects stored in the given {@link WriteStore}.
   *
   * @param writeStore the store holding the written objects
   * @return the read store needed to read the objects.
   */  
  public static ReadStore createReadStore(WriteStore writeStore) {
    // This does not consult the current execution; the read store is derived only from the given
    // write store.
    return StoreFactory.createReadStore(writeStore);
  }
  
  /**
   * Returns the base logger of the current execution.
   *
   * @return the base logger
   */
  public static Logger getBaseLogger() {
    return ExecutionManager.getCurrent().getBaseLogger();
  }
  
  /**
   * Returns the container ID for this execution.
   *
   * @return the container ID for this execution
   */
  public static String getContainerId() {
    return ExecutionManager.getCurrent().getContainerConfig().getContainerIdentifier();
  }
  
  /**
   * Returns the account ID for this execution.
   *
   * @return the account ID for this execution
   */
  public static String getAccountId() {
    return ExecutionManager.getCurrent().getAccountConfig().getAccountId();
  }
  
  /**
   * Returns the directory corresponding to the active execution.
   * 
   * @return the directory corresponding to the active execution
   */
  public static String getDirectory() {
    return ExecutionManager.getCurrent().getDirectory();
  }

  /**
   * Registers a user event and associates it with the current process execution.
   *
   * @param level
   *        the severity level of this message
   * @param title
   *        the title of this message
   * @param status
   *        the status message
   */
  public static void addEvent(StatusEvent.Level level, String title, String status) {
    ExecutionTask task = ExecutionManager.getCurrent();
    AtomEvent event = new AtomEvent(task.getAccountConfig(), "atom.user.message", level, title, status);
    // The tracked execution ID is used so that, for a nested run, the event is attached to its
    // child execution record.
    event.setExecutionId(task.getTrackedExecutionId());      
    ExecutionManager.getCurrent().getContainerConfig().getStatusEventManager().addEvent(event, true);
  }

  /**
   * Creates an {@link SSLContext} from the specified credential stores. Without a public key store, the account's
   * trust store is used when an execution context is available.
   *
   * @param publicKeyStore
   *        an optional credentials store containing the keys to trust
   * @param privateKeyStore
   *        an optional credentials store containing a private key
   * @return the SSL context
   * @throws GeneralSecurityException
   *         if errors occur loading the credentials or creating the SSL context
   */
  public static SSLContext createSSLContext(PublicKeyStore publicKeyStore, PrivateKeyStore privateKeyStore) throws GeneralSecurityException {

    String password = privateKeyStore != null ? privateKeyStore.getPassword() : null;
    KeyStore trustKeyStore = publicKeyStore != null ? publicKeyStore.getKeyStore() : null;
    KeyStore clientKeyStore = privateKeyStore != null ? privateKeyStore.getKeyStore() : null;
    // An empty or missing password is passed on as null rather than as an empty array.
    char[] keyStorePassword = StringUtil.isNotEmpty(password) ? password.toCharArray() : null;

    // The account trust store is used only when no public key store was given and an execution
    // context exists. Otherwise the trust store stays null.
    if (trustKeyStore == null) {
      ExecutionContext executionContext = CurrentExecutionContext.get();
      if (executionContext != null) {
        trustKeyStore = CertificateFactory.getInstance(executionContext.getAccountConfig()).getTrustStoreIfAvailable();
      }
    }

    // Any of the three arguments may be null here.
    return CertificateFactory.createSSLContext(trustKeyStore, clientKeyStore, keyStorePassword);
  }
}
