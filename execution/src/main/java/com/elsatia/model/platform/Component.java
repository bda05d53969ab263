package com.elsatia.model.platform;

/**
 * A component deployed for an account: its id, its type and the model object it carries.
 */
public class Component {

  private final String _id;
  private final String _type;
  private final ComponentObject _object;

  /**
   * Creates a component.
   *
   * @param id the component id
   * @param type the component type, for example "certificate" or "process"
   * @param xmlData the model of the component, may be null
   */
  public Component(String id, String type, Object xmlData) {
    _id = id;
    _type = type;
    _object = new ComponentObject(xmlData);
  }

  /**
   * @return the component id
   */
  public String getId() {
    return _id;
  }

  /**
   * @return the component type
   */
  public String getType() {
    return _type;
  }

  /**
   * @return the holder of the component's model, never null
   */
  public ComponentObject getObject() {
    return _object;
  }

  @Override
  public String toString() {
    return "Component[" + _id + ", " + _type + "]";
  }

  /**
   * Holds the model of a component.
   */
  public static final class ComponentObject {

    private final Object _xmlData;

    /**
     * @param xmlData the model, may be null
     */
    public ComponentObject(Object xmlData) {
      _xmlData = xmlData;
    }

    /**
     * @return the model of the component (a CertificateModel for a certificate), or null
     */
    public Object getXmlData() {
      return _xmlData;
    }
  }
}
