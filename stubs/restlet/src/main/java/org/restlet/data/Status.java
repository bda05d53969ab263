// Stand-in replacing Restlet 1.x's client class org.restlet.data.Status, written from the callers.
package org.restlet.data;

/**
 * The status of a response: an HTTP status code, or a connector code (1000 and above) when no HTTP answer was
 * received. Statuses are equal when their codes are.
 */
public final class Status {

  /** 400 Bad Request. */
  public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request", null);
  /** 1001: the server could not be reached or the exchange broke off. */
  public static final Status CONNECTOR_ERROR_COMMUNICATION = new Status(1001, "Communication Error", null);

  private final int _code;
  private final String _name;
  private final Throwable _throwable;

  /**
   * Creates a status.
   *
   * @param code the status code
   * @param name the reason phrase, may be null
   * @param throwable the failure behind a connector error, may be null
   */
  public Status(int code, String name, Throwable throwable) {
    _code = code;
    _name = name;
    _throwable = throwable;
  }

  /**
   * Returns the status code.
   */
  public int getCode() {
    return _code;
  }

  /**
   * Returns the reason phrase, or null.
   */
  public String getName() {
    return _name;
  }

  /**
   * Returns the failure behind a connector error, or null.
   */
  public Throwable getThrowable() {
    return _throwable;
  }

  /**
   * Returns true for a 2xx code.
   */
  public boolean isSuccess() {
    return _code >= 200 && _code < 300;
  }

  /**
   * Returns true for a 5xx code.
   */
  public boolean isServerError() {
    return _code >= 500 && _code < 600;
  }

  /**
   * Returns true when no HTTP answer was received.
   */
  public boolean isConnectorError() {
    return _code >= 1000;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Status && ((Status) o)._code == _code;
  }

  @Override
  public int hashCode() {
    return _code;
  }

  @Override
  public String toString() {
    return _name == null ? String.valueOf(_code) : _code + " " + _name;
  }
}
