// Stand-in replacing Restlet 1.x's client class org.restlet.data.Request, written from the callers.
package org.restlet.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.restlet.resource.Representation;

/**
 * A request to send with a {@link org.restlet.Client}: method, target URI, optional entity and extra headers.
 */
public class Request {

  private final Method _method;
  private final String _uri;
  private final Representation _entity;
  private final Map<String, String> _headers = new LinkedHashMap<>();

  /**
   * Creates a request.
   *
   * @param method the method
   * @param uri the absolute target URI
   * @param entity the content to send, may be null
   */
  public Request(Method method, String uri, Representation entity) {
    _method = method;
    _uri = uri;
    _entity = entity;
  }

  /**
   * Returns the method.
   */
  public Method getMethod() {
    return _method;
  }

  /**
   * Returns the target URI.
   */
  public String getUri() {
    return _uri;
  }

  /**
   * Returns the content to send, or null.
   */
  public Representation getEntity() {
    return _entity;
  }

  /**
   * Returns the live map of extra request headers, by header name.
   */
  public Map<String, String> getHeaders() {
    return _headers;
  }

  @Override
  public String toString() {
    return _method + " " + _uri;
  }
}
