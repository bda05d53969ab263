// Stand-in replacing Restlet 1.x's client class org.restlet.data.MediaType, written from the callers.
package org.restlet.data;

/**
 * A media type such as "application/json", without parameters.
 */
public final class MediaType {

  /** JSON. */
  public static final MediaType APPLICATION_JSON = new MediaType("application/json");
  /** An HTML form, URL-encoded. */
  public static final MediaType APPLICATION_WWW_FORM = new MediaType("application/x-www-form-urlencoded");
  /** XML. */
  public static final MediaType APPLICATION_XML = new MediaType("application/xml");
  /** A Java serialized object. */
  public static final MediaType APPLICATION_JAVA_OBJECT = new MediaType("application/x-java-serialized-object");
  /** Unknown binary content. */
  public static final MediaType APPLICATION_OCTET_STREAM = new MediaType("application/octet-stream");

  private final String _name;

  /**
   * Creates a media type with the given name, such as "text/plain".
   */
  public MediaType(String name) {
    _name = name;
  }

  /**
   * Returns the full name, such as "application/json".
   */
  public String getName() {
    return _name;
  }

  /**
   * Returns the part before the slash, such as "application".
   */
  public String getMainType() {
    int slash = _name.indexOf('/');
    return slash < 0 ? _name : _name.substring(0, slash);
  }

  @Override
  public String toString() {
    return _name;
  }
}
