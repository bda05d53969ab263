package com.elsatia.restlet.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * Reads responses: readable status messages and JSON content.
 */
public final class ResponseUtil {

  private ResponseUtil() {
  }

  /**
   * Returns the request, the status and, when the response has content, its text.
   */
  public static String getMessage(Response response) {
    StringBuilder sb = new StringBuilder();
    if (response.getRequest() != null) {
      sb.append(response.getRequest()).append(": ");
    }
    sb.append(getMessage(response.getStatus()));
    if (response.isEntityAvailable()) {
      try {
        sb.append(": ").append(response.getEntity().getText());
      } catch (IOException e) {
        // the status alone is still a message
      }
    }
    return sb.toString();
  }

  /**
   * Returns the code and reason of the status and, for a connector error, the failure's message.
   */
  public static String getMessage(Status status) {
    String message = status.toString();
    if (status.getThrowable() != null) {
      message += " (" + status.getThrowable() + ")";
    }
    return message;
  }

  /**
   * Returns true for a 2xx code, or also for a 3xx code when {@code redirectIsSuccess} is true.
   */
  public static boolean isHttpSuccess(int code, boolean redirectIsSuccess) {
    return code >= 200 && code < (redirectIsSuccess ? 400 : 300);
  }

  /**
   * Parses the content of the response as JSON and returns the tree (a {@code JsonNode}).
   *
   * @throws IOException when the response has no content or the content is not JSON
   */
  public static Object parse(Response response, ObjectMapper parser) throws IOException {
    if (!response.isEntityAvailable()) {
      throw new IOException("The response has no content: " + getMessage(response.getStatus()));
    }
    try (InputStream in = response.getEntity().getStream()) {
      return parser.readTree(in);
    }
  }
}
