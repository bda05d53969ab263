package com.elsatia.restlet.client;

import org.restlet.Client;

/**
 * Creates HTTP clients.
 */
public final class RequestUtil {

  private RequestUtil() {
  }

  /**
   * Returns a new HTTP(S) client.
   */
  public static Client newClient() {
    return new Client();
  }
}
