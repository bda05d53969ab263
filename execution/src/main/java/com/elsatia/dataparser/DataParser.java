package com.elsatia.dataparser;

import com.elsatia.model.platform.Component;

/**
 * Parses documents with the profile of a profile component.
 */
public class DataParser {

  private final Component _component;

  /**
   * @param component the profile component
   * @param profileKeyExt the extension selecting an alternate profile key of the component, or null
   */
  public DataParser(Component component, String profileKeyExt) {
    _component = component;
  }

  /**
   * @return the profile component
   */
  public Component getComponent() {
    return _component;
  }
}
