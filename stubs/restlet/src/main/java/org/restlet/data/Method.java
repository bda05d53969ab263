// Stand-in replacing Restlet 1.x's client class org.restlet.data.Method, written from the callers.
package org.restlet.data;

/**
 * An HTTP request method.
 */
public final class Method {

  /** The POST method. */
  public static final Method POST = new Method("POST");

  private final String _name;

  private Method(String name) {
    _name = name;
  }

  /**
   * Returns the method name, such as "POST".
   */
  public String getName() {
    return _name;
  }

  @Override
  public String toString() {
    return _name;
  }
}
