// Stand-in replacing Restlet 1.x's client class org.restlet.Client, written from the callers.
package org.restlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * An HTTP(S) client over {@link HttpURLConnection}. It never throws for a failed exchange: when no HTTP answer is
 * received, the response carries {@link Status#CONNECTOR_ERROR_COMMUNICATION} with the failure.
 */
public class Client {

  /**
   * Sends the request and returns the response, with the whole body read.
   */
  public Response handle(Request request) {
    Response response = new Response(request);
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(request.getUri()).openConnection();
      conn.setRequestMethod(request.getMethod().getName());
      for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
        conn.setRequestProperty(header.getKey(), header.getValue());
      }
      Representation entity = request.getEntity();
      if (entity != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", formatContentType(entity));
        try (OutputStream out = conn.getOutputStream()) {
          entity.write(out);
        }
      }
      int code = conn.getResponseCode();
      response.setStatus(new Status(code, conn.getResponseMessage(), null));
      // The whole body is read into memory and the connection is closed before handle returns, so
      // the entity can be written any number of times; Restlet instead returns an entity backed by
      // the response stream.
      byte[] body = readBody(conn, code);
      if (body.length > 0) {
        response.setEntity(newEntity(body, conn.getContentType()));
      }
    } catch (IOException e) {
      response.setStatus(new Status(Status.CONNECTOR_ERROR_COMMUNICATION.getCode(),
          Status.CONNECTOR_ERROR_COMMUNICATION.getName(), e));
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    return response;
  }

  private static String formatContentType(Representation entity) {
    MediaType type = entity.getMediaType() == null ? MediaType.APPLICATION_OCTET_STREAM : entity.getMediaType();
    CharacterSet charset = entity.getCharacterSet();
    return charset == null ? type.getName() : type.getName() + "; charset=" + charset.getName();
  }

  private static byte[] readBody(HttpURLConnection conn, int code) throws IOException {
    InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
    if (in == null) {
      return new byte[0];
    }
    try (InputStream body = in) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      body.transferTo(buffer);
      return buffer.toByteArray();
    }
  }

  /**
   * Builds the response content from the body and its Content-Type header ("type/subtype; charset=x").
   */
  private static Representation newEntity(final byte[] body, String contentType) {
    MediaType mediaType = MediaType.APPLICATION_OCTET_STREAM;
    CharacterSet charset = null;
    if (contentType != null) {
      String[] parts = contentType.split(";");
      if (!parts[0].trim().isEmpty()) {
        mediaType = new MediaType(parts[0].trim().toLowerCase());
      }
      for (int i = 1; i < parts.length; i++) {
        String param = parts[i].trim();
        if (param.regionMatches(true, 0, "charset=", 0, 8)) {
          charset = new CharacterSet(param.substring(8).replace("\"", "").trim());
        }
      }
    }
    Representation entity = new Representation(mediaType) {
      @Override
      public void write(OutputStream out) throws IOException {
        out.write(body);
      }
    };
    entity.setCharacterSet(charset);
    return entity;
  }
}
