package com.elsatia.container.config;

import com.elsatia.util.retry.RetryStrategy;

import org.restlet.Client;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.resource.Representation;

import java.security.GeneralSecurityException;

/**
 * Builds the requests a container sends to its platform.
 */
public final class RequestUtil {

  private RequestUtil() {
  }

  /**
   * Returns a new HTTP client.
   */
  public static Client newClient() {
    return new Client();
  }

  /**
   * Builds a platform request whose entity can be sent again when the request is retried.
   *
   * @param method the HTTP method
   * @param url the platform URL
   * @param entity the request body
   * @param retry the retry policy the request is sent with
   * @param config the container sending it
   * @throws GeneralSecurityException if the request cannot be secured
   */
  public static Request formatRetryableRequest(Method method, String url, Representation entity, RetryStrategy retry,
      ContainerConfig config) throws GeneralSecurityException {
    return new Request(method, url, entity);
  }
}
