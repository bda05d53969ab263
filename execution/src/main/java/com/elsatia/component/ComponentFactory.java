package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.model.certificate.CertificateModel;
import com.elsatia.model.certificate.Type;
import com.elsatia.model.platform.Component;
import com.elsatia.util.FileUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.NumberUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Loads the components deployed for an account. Each component is one properties file,
 * {@code <accountDir>/component/<componentId>.properties}, holding the keys {@code name} and {@code type}
 * plus type-specific keys: {@code deploymentGuid} for deployed processes, and {@code keystore},
 * {@code password} and {@code certificateType} for certificates. The file name gives the component id.
 * <p>
 * The {@code dir} argument of the lookups names the caller's deployment directory: a component id is
 * resolved first in the directory's own folder, {@code <accountDir>/component/<dir>/}, then in
 * {@code <accountDir>/component/}, which every directory shares.
 */
public final class ComponentFactory {

  private static final Logger LOG = LogUtil.getLogger(ComponentFactory.class);

  /** The name of the component directory under the account directory. */
  public static final String COMPONENT_DIR = "component";
  /** The suffix of component files. */
  public static final String FILE_SUFFIX = ".properties";

  /** Key of the component name. */
  public static final String KEY_NAME = "name";
  /** Key of the component type. */
  public static final String KEY_TYPE = "type";
  /** Key of the guid of the deployment a process component belongs to. */
  public static final String KEY_DEPLOYMENT_GUID = "deploymentGuid";
  /** Key of the key store file name of a certificate, relative to the component directory. */
  public static final String KEY_KEYSTORE = "keystore";
  /** Key of the key store password of a certificate, encrypted with the account crypto context. */
  public static final String KEY_PASSWORD = "password";
  /** Key of the certificate type, PRIVATE or PUBLIC. */
  public static final String KEY_CERTIFICATE_TYPE = "certificateType";

  /** The type of certificate components. */
  public static final String TYPE_CERTIFICATE = "certificate";

  private final AccountConfig _accountConfig;

  private ComponentFactory(AccountConfig accountConfig) {
    _accountConfig = accountConfig;
  }

  /**
   * Returns the component factory of an account.
   *
   * @param accountConfig the account
   * @return the factory
   */
  public static ComponentFactory getInstance(AccountConfig accountConfig) {
    return new ComponentFactory(accountConfig);
  }

  /**
   * Returns a component.
   *
   * @param componentId the component id
   * @param dir the caller's deployment directory
   * @return the component, or null when it is not deployed or cannot be read
   */
  public Component getComponent(String componentId, String dir) {
    File file = getComponentFile(componentId, dir);
    Properties props = loadQuietly(componentId, file);
    return props != null ? new Component(componentId, props.getProperty(KEY_TYPE), createModel(props, file)) : null;
  }

  /**
   * Returns a component as the primary component of an execution, with its deployment guid.
   *
   * @param componentId the component id
   * @param dir the caller's deployment directory
   * @return the component, or null when it is not deployed or cannot be read
   */
  public PrimaryComponent getPrimaryComponent(String componentId, String dir) {
    File file = getComponentFile(componentId, dir);
    Properties props = loadQuietly(componentId, file);
    return props != null ? new PrimaryComponent(componentId, props.getProperty(KEY_TYPE), createModel(props, file),
        props.getProperty(KEY_DEPLOYMENT_GUID)) : null;
  }

  /**
   * Returns the ids of the components matching all the given criteria, sorted: the directory's own
   * components and the shared ones, the directory's own winning for the same id.
   *
   * @param type the component type, null or empty for any
   * @param nameRegex a regular expression the whole component name must match, null or empty for any
   * @param filter properties the component file must hold with equal values, may be null
   * @param dir the caller's deployment directory
   * @return the matching component ids
   */
  public List<String> searchComponents(String type, String nameRegex, Properties filter, String dir) {
    Pattern namePattern = StringUtil.isNotEmpty(nameRegex) ? Pattern.compile(nameRegex) : null;
    Map<String, File> files = new TreeMap<String, File>();
    for (File folder : new File[] {getComponentDirectory(_accountConfig), getDirectoryFolder(dir)}) {
      File[] folderFiles = folder.listFiles(FileUtil.filterBySuffix(FILE_SUFFIX));
      for (File file : folderFiles != null ? folderFiles : new File[0]) {
        String name = file.getName();
        files.put(name.substring(0, name.length() - FILE_SUFFIX.length()), file);
      }
    }
    List<String> ids = new ArrayList<String>();
    for (Map.Entry<String, File> entry : files.entrySet()) {
      Properties props = loadQuietly(entry.getKey(), entry.getValue());
      if (props != null && matches(props, type, namePattern, filter)) {
        ids.add(entry.getKey());
      }
    }
    return ids;
  }

  private static boolean matches(Properties props, String type, Pattern namePattern, Properties filter) {
    if (StringUtil.isNotEmpty(type) && !type.equals(props.getProperty(KEY_TYPE))) {
      return false;
    }
    if (namePattern != null && !namePattern.matcher(props.getProperty(KEY_NAME, "")).matches()) {
      return false;
    }
    if (filter != null) {
      for (String key : filter.stringPropertyNames()) {
        if (!ObjectUtil.equals(filter.getProperty(key), props.getProperty(key))) {
          return false;
        }
      }
    }
    return true;
  }

  private Object createModel(Properties props, File file) {
    if (!TYPE_CERTIFICATE.equals(props.getProperty(KEY_TYPE))) {
      return null;
    }
    String keyStore = StringUtil.trimToNull(props.getProperty(KEY_KEYSTORE));
    return new CertificateModel(NumberUtil.toEnum(Type.class, props.getProperty(KEY_CERTIFICATE_TYPE), null),
        keyStore != null ? new File(file.getParentFile(), keyStore) : null,
        props.getProperty(KEY_PASSWORD));
  }

  private Properties loadQuietly(String componentId, File file) {
    try {
      return loadComponentProperties(componentId, file);
    } catch (FileNotFoundException e) {
      return null;
    } catch (IOException e) {
      LogUtil.warning(LOG, "Unable to read component " + componentId, e);
      return null;
    }
  }

  /**
   * @return the component directory of the account
   */
  static File getComponentDirectory(AccountConfig accountConfig) {
    return new File(accountConfig.getAccountDirectory(), COMPONENT_DIR);
  }

  /**
   * @return the folder of the components of a deployment directory
   */
  private File getDirectoryFolder(String dir) {
    return new File(getComponentDirectory(_accountConfig), ObjectUtil.defaultIfNull(dir, ""));
  }

  /**
   * @return the directory's own file of a component when there is one, else the shared one
   */
  private File getComponentFile(String componentId, String dir) {
    File own = new File(getDirectoryFolder(dir), componentId + FILE_SUFFIX);
    return own.isFile() ? own : new File(getComponentDirectory(_accountConfig), componentId + FILE_SUFFIX);
  }

  /**
   * Reads the shared file of a component.
   *
   * @throws FileNotFoundException if the id is not a plain file name or the component is not deployed
   */
  static Properties loadComponentProperties(AccountConfig accountConfig, String componentId) throws IOException {
    return loadComponentProperties(componentId, new File(getComponentDirectory(accountConfig), componentId + FILE_SUFFIX));
  }

  private static Properties loadComponentProperties(String componentId, File file) throws IOException {
    if (StringUtil.isEmpty(componentId) || !componentId.equals(new File(componentId).getName())
        || componentId.equals("..")) {
      throw new FileNotFoundException("Invalid component id '" + componentId + "'");
    }
    if (!file.isFile()) {
      throw new FileNotFoundException("Component " + componentId + " is not deployed: " + file);
    }
    Properties props = new Properties();
    PropertyUtil.load(file, props);
    return props;
  }
}
