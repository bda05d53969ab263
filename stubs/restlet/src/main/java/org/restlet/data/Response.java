// Stand-in replacing Restlet 1.x's client class org.restlet.data.Response, written from the callers.
package org.restlet.data;

import org.restlet.resource.Representation;

/**
 * The answer to a {@link Request}: a status and, when the answer has a body, its content.
 */
public class Response {

  private final Request _request;
  private Status _status;
  private Representation _entity;

  /**
   * Creates the response of the given request.
   */
  public Response(Request request) {
    _request = request;
  }

  /**
   * Returns the request this response answers.
   */
  public Request getRequest() {
    return _request;
  }

  /**
   * Returns the status.
   */
  public Status getStatus() {
    return _status;
  }

  /**
   * Sets the status.
   */
  public void setStatus(Status status) {
    _status = status;
  }

  /**
   * Returns the content, or null.
   */
  public Representation getEntity() {
    return _entity;
  }

  /**
   * Sets the content.
   */
  public void setEntity(Representation entity) {
    _entity = entity;
  }

  /**
   * Returns true when the response has content.
   */
  public boolean isEntityAvailable() {
    return _entity != null;
  }
}
