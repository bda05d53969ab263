package com.elsatia.dataparser;

import com.elsatia.component.ComponentFactory;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.model.platform.Component;

/**
 * Creates data parsers for profile components (components of a type {@code profile.*}).
 */
public final class DataParserFactory {

  /** The type prefix of profile components. */
  public static final String PROFILE_TYPE_PREFIX = "profile.";

  private DataParserFactory() {
  }

  /**
   * Returns a parser for the profile of a component.
   *
   * @param componentId the profile component id
   * @param dir the caller's deployment directory
   * @param accountConfig the account
   * @return the parser
   * @throws DataParserException if the component is not deployed or is not a profile
   */
  public static DataParser getDataParser(String componentId, String dir, AccountConfig accountConfig)
      throws DataParserException {
    return new DataParser(getProfileComponent(componentId, dir, accountConfig), null);
  }

  /**
   * Returns a parser for an alternate profile key of a component.
   *
   * @param componentId the profile component id
   * @param profileKeyExt the extension of the profile key
   * @param dir the caller's deployment directory
   * @param accountConfig the account
   * @return the parser
   * @throws DataParserException if the component is not deployed or is not a profile
   */
  public static DataParser getDataParserCustomProfileKey(String componentId, String profileKeyExt, String dir,
                                                         AccountConfig accountConfig) throws DataParserException {
    return new DataParser(getProfileComponent(componentId, dir, accountConfig), profileKeyExt);
  }

  private static Component getProfileComponent(String componentId, String dir, AccountConfig accountConfig)
      throws DataParserException {
    Component component = ComponentFactory.getInstance(accountConfig).getComponent(componentId, dir);
    if (component == null) {
      throw new DataParserException("Component " + componentId + " not found");
    }
    if (component.getType() == null || !component.getType().startsWith(PROFILE_TYPE_PREFIX)) {
      throw new DataParserException("Component " + componentId + " of type '" + component.getType()
          + "' is not a profile");
    }
    return component;
  }
}
