package com.elsatia.model.connector;

import com.elsatia.model.platform.Component;

import java.io.Serializable;

/**
 * The certificate component whose private key signs a JWT assertion. The resolved component is not serialized; only
 * its id is.
 */
public class JwtSignatureKey implements Serializable {

  private static final long serialVersionUID = 1L;

  private String _componentId;
  private transient Component _component;

  /**
   * Sets the id of the certificate component and returns this key.
   */
  public JwtSignatureKey withComponentId(String componentId) {
    _componentId = componentId;
    return this;
  }

  /**
   * Returns the resolved certificate component, or null.
   */
  public Component getComponent() {
    return _component;
  }

  /**
   * Sets the resolved certificate component.
   */
  public void setComponent(Component component) {
    _component = component;
  }

  /**
   * Sets the resolved certificate component and returns this key.
   */
  public JwtSignatureKey withComponent(Component component) {
    setComponent(component);
    return this;
  }
}
