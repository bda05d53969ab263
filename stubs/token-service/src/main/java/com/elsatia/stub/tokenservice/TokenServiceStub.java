// Stand-in replacing two servers the OAuth token jobs talk to, written from the callers (AuthTokenManager,
// AuthJwtClient): the runtime platform's token service (POST <container URL>/account/<id>/auth) and a third-party
// OAuth 2.0 authorization server's token endpoint (POST /oauth2/token).
package com.elsatia.stub.tokenservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A small HTTP server on this machine that stands in for:
 * <ul>
 * <li>the platform's token service: {@code POST /account/<accountId>/auth} with the XML of an
 * {@code OAuth2AccessTokenRetrieve} (answers the token stored under the key) or an {@code OAuth2AccessTokenUpdate}
 * (issues the next version of the token, unless a version newer than the one sent is already stored). The answer is
 * {@code <OAuth2AccessResponse><accessToken>TK:<key>:{json}</accessToken><version>n</version></OAuth2AccessResponse>}
 * where the access_token and refresh_token values of the JSON are encrypted with the account's secret
 * (AES/GCM/NoPadding, key = first 16 bytes of SHA-256(secret), Base64(12-byte IV || ciphertext+tag)). 404 for an
 * unknown account or an unknown key on retrieve, 400 for a bad request.</li>
 * <li>an OAuth 2.0 token endpoint: {@code POST /oauth2/token}, form-encoded, grant types client_credentials (client
 * registered with {@link #addClient}) and urn:ietf:params:oauth:grant-type:jwt-bearer (an assertion in JWT form).
 * Success is {@code {"access_token":..,"token_type":"Bearer","expires_in":3600}}; a failure is 400 with
 * {@code {"error":..,"error_description":..,"error_uri":..}}.</li>
 * </ul>
 */
public class TokenServiceStub {

  /** Lifetime in seconds of every token this stand-in issues. */
  public static final long TOKEN_LIFETIME_SECONDS = 3600;

  private static final String JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";
  private static final String ERROR_URI = "https://tools.ietf.org/html/rfc6749#section-5.2";

  private final int _requestedPort;
  private final Map<String, String> _accountSecrets;
  private final Map<String, StoredToken> _tokens = new ConcurrentHashMap<>();
  private final Map<String, String> _clients = new ConcurrentHashMap<>();
  private final SecureRandom _random = new SecureRandom();
  private volatile Map<String, String> _lastTokenRequest;
  private volatile Map<String, String> _lastAuthRequest;
  private volatile String _lastIssuedAccessToken;
  private HttpServer _server;

  /**
   * Creates the stand-in.
   *
   * @param port the port to listen on, 0 for any free port
   * @param accountSecrets the crypto secret of each account, by account id
   */
  public TokenServiceStub(int port, Map<String, String> accountSecrets) {
    _requestedPort = port;
    _accountSecrets = new ConcurrentHashMap<>(accountSecrets);
  }

  /**
   * Starts listening on all interfaces of this machine.
   */
  public synchronized void start() throws IOException {
    _server = HttpServer.create(new InetSocketAddress(_requestedPort), 0);
    _server.createContext("/account/", this::handlePlatform);
    _server.createContext("/oauth2/token", this::handleTokenEndpoint);
    _server.start();
  }

  /**
   * Stops listening.
   */
  public synchronized void stop() {
    if (_server != null) {
      _server.stop(0);
      _server = null;
    }
  }

  /**
   * Returns the port listened on (the requested one before {@link #start()}).
   */
  public synchronized int getPort() {
    return _server == null ? _requestedPort : _server.getAddress().getPort();
  }

  /**
   * Stores a token on the platform side, replacing any token of the key.
   *
   * @param accountId the account
   * @param key the access token key
   * @param accessToken the plain access token
   * @param refreshToken the plain refresh token, may be null
   * @param expiresInSeconds the remaining lifetime (zero or less: already expired), null for never
   * @param version the token version
   */
  public void seedToken(String accountId, String key, String accessToken, String refreshToken,
      Long expiresInSeconds, long version) {
    Long expiry = expiresInSeconds == null ? null : System.currentTimeMillis() + expiresInSeconds * 1000;
    _tokens.put(tokenId(accountId, key), new StoredToken(accessToken, refreshToken, expiry, version));
  }

  /**
   * Registers a client the token endpoint accepts for the client_credentials grant.
   */
  public void addClient(String clientId, String clientSecret) {
    _clients.put(clientId, clientSecret);
  }

  /**
   * Returns the form parameters of the last request to /oauth2/token, or null.
   */
  public Map<String, String> getLastTokenRequest() {
    return _lastTokenRequest;
  }

  /**
   * Returns the last platform request: its root element name under "requestType", then the text of each child
   * element by name (accessTokenKey, version, clientId, clientSecret, ...); null before the first request.
   */
  public Map<String, String> getLastAuthRequest() {
    return _lastAuthRequest;
  }

  /**
   * Returns the plain value of the access token issued last by either stand-in, or null.
   */
  public String getLastIssuedAccessToken() {
    return _lastIssuedAccessToken;
  }

  /**
   * Runs the stand-in: {@code TokenServiceStub <port> [<accountId>=<secret> | client:<clientId>=<secret> |
   * token:<accountId>/<key>=<accessToken> ...]}. Port 0 takes any free port; the port is printed. A client is
   * registered with {@link #addClient}; a token is stored with {@link #seedToken} as version 1, with no refresh token
   * and no expiry.
   */
  public static void main(String[] args) throws IOException {
    Map<String, String> secrets = new HashMap<>();
    Map<String, String> clients = new HashMap<>();
    Map<String, String> tokens = new HashMap<>();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq <= 0) {
        throw new IllegalArgumentException("Expected <accountId>=<secret>, client:<clientId>=<secret> or "
            + "token:<accountId>/<key>=<accessToken>: " + args[i]);
      }
      String name = args[i].substring(0, eq);
      String value = args[i].substring(eq + 1);
      if (name.startsWith("client:")) {
        clients.put(name.substring("client:".length()), value);
      } else if (name.startsWith("token:")) {
        tokens.put(name.substring("token:".length()), value);
      } else {
        secrets.put(name, value);
      }
    }
    TokenServiceStub stub = new TokenServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 0, secrets);
    clients.forEach(stub::addClient);
    for (Map.Entry<String, String> token : tokens.entrySet()) {
      int slash = token.getKey().indexOf('/');
      if (slash <= 0) {
        throw new IllegalArgumentException("Expected token:<accountId>/<key>=<accessToken>: token:" + token.getKey());
      }
      stub.seedToken(token.getKey().substring(0, slash), token.getKey().substring(slash + 1), token.getValue(),
          null, null, 1);
    }
    stub.start();
    Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
    System.out.println("TokenServiceStub listening on port " + stub.getPort());
  }

  ///////////////////////////////////////////////////////////////////////////
  // platform token service

  private void handlePlatform(HttpExchange exchange) throws IOException {
    try {
      // /account/<accountId>/auth
      String[] segments = exchange.getRequestURI().getPath().split("/");
      if (segments.length != 4 || !"auth".equals(segments[3])) {
        send(exchange, 404, "text/plain", "Not found");
        return;
      }
      if (!"POST".equals(exchange.getRequestMethod())) {
        send(exchange, 405, "text/plain", "POST required");
        return;
      }
      String accountId = segments[2];
      String secret = _accountSecrets.get(accountId);
      if (secret == null) {
        send(exchange, 404, "text/plain", "Unknown account " + accountId);
        return;
      }
      Map<String, String> request = parseXml(readBody(exchange));
      _lastAuthRequest = request;
      String key = request.get("accessTokenKey");
      if (key == null || key.isEmpty()) {
        send(exchange, 400, "text/plain", "accessTokenKey missing");
        return;
      }
      long version = request.get("version") == null ? 0 : Long.parseLong(request.get("version").trim());
      StoredToken token;
      if ("OAuth2AccessTokenRetrieve".equals(request.get("requestType"))) {
        token = _tokens.get(tokenId(accountId, key));
        if (token == null) {
          send(exchange, 404, "text/plain", "No access token stored for key " + key);
          return;
        }
      } else if ("OAuth2AccessTokenUpdate".equals(request.get("requestType"))) {
        token = refresh(accountId, key, version);
      } else {
        send(exchange, 400, "text/plain", "Unknown request " + request.get("requestType"));
        return;
      }
      String accessToken = "TK:" + key + ":" + token.toJson(secret);
      send(exchange, 200, "application/xml; charset=UTF-8",
          "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><OAuth2AccessResponse><accessToken>"
              + escapeXml(accessToken) + "</accessToken><version>" + token._version + "</version></OAuth2AccessResponse>");
    } catch (RuntimeException | GeneralSecurityException e) {
      send(exchange, 400, "text/plain", "Bad request: " + e);
    }
  }

  /**
   * Issues the next version of the token, unless the stored one is newer than the version the caller has seen.
   */
  private synchronized StoredToken refresh(String accountId, String key, long version) {
    StoredToken stored = _tokens.get(tokenId(accountId, key));
    if (stored != null && stored._version > version) {
      return stored;
    }
    long next = Math.max(stored == null ? 0 : stored._version, version) + 1;
    StoredToken token = new StoredToken(newTokenValue("access"), newTokenValue("refresh"),
        System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000, next);
    _tokens.put(tokenId(accountId, key), token);
    _lastIssuedAccessToken = token._accessToken;
    return token;
  }

  private static Map<String, String> parseXml(byte[] xml) {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(xml)).getDocumentElement();
      Map<String, String> values = new LinkedHashMap<>();
      values.put("requestType", root.getLocalName() == null ? root.getNodeName() : root.getLocalName());
      for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          values.put(child.getNodeName(), child.getTextContent());
        }
      }
      return Collections.unmodifiableMap(values);
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid XML", e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // third-party token endpoint

  private void handleTokenEndpoint(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      send(exchange, 405, "text/plain", "POST required");
      return;
    }
    Map<String, String> params;
    try {
      params = parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
    } catch (IllegalArgumentException e) {
      sendError(exchange, "invalid_request", "malformed form body");
      return;
    }
    _lastTokenRequest = params;
    String grantType = params.get("grant_type");
    if (grantType == null) {
      sendError(exchange, "invalid_request", "grant_type missing");
    } else if (grantType.equals("client_credentials")) {
      String clientId = params.get("client_id");
      String secret = clientId == null ? null : _clients.get(clientId);
      if (secret == null || !secret.equals(params.get("client_secret"))) {
        sendError(exchange, "invalid_client", "unknown client or wrong secret");
      } else {
        sendToken(exchange);
      }
    } else if (grantType.equals(JWT_BEARER_GRANT)) {
      if (!isJwt(params.get("assertion"))) {
        sendError(exchange, "invalid_grant", "assertion missing or not a JWT");
      } else {
        sendToken(exchange);
      }
    } else {
      sendError(exchange, "unsupported_grant_type", grantType);
    }
  }

  private void sendToken(HttpExchange exchange) throws IOException {
    String accessToken = newTokenValue("access");
    _lastIssuedAccessToken = accessToken;
    send(exchange, 200, "application/json; charset=UTF-8", "{\"access_token\":\"" + accessToken
        + "\",\"token_type\":\"Bearer\",\"expires_in\":" + TOKEN_LIFETIME_SECONDS + "}");
  }

  private static void sendError(HttpExchange exchange, String error, String description) throws IOException {
    send(exchange, 400, "application/json; charset=UTF-8", "{\"error\":\"" + error + "\",\"error_description\":\""
        + escapeJson(description) + "\",\"error_uri\":\"" + ERROR_URI + "\"}");
  }

  /**
   * True for header.payload.signature (the signature may be empty) whose first two parts are Base64url JSON objects.
   */
  private static boolean isJwt(String assertion) {
    if (assertion == null) {
      return false;
    }
    String[] parts = assertion.split("\\.", -1);
    if (parts.length != 3) {
      return false;
    }
    try {
      for (int i = 0; i < 2; i++) {
        String json = new String(Base64.getUrlDecoder().decode(parts[i]), StandardCharsets.UTF_8).trim();
        if (!json.startsWith("{") || !json.endsWith("}")) {
          return false;
        }
      }
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static Map<String, String> parseForm(String body) {
    Map<String, String> params = new LinkedHashMap<>();
    for (String pair : body.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return Collections.unmodifiableMap(params);
  }

  ///////////////////////////////////////////////////////////////////////////
  // shared

  private static String newTokenValue(String prefix) {
    return prefix + "-" + UUID.randomUUID();
  }

  private static String tokenId(String accountId, String key) {
    return accountId + "/" + key;
  }

  private static byte[] readBody(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      return in.readAllBytes();
    }
  }

  private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String escapeXml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static String escapeJson(String text) {
    return text.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Encrypts like the container's CryptoContext: AES/GCM/NoPadding, key = first 16 bytes of SHA-256(secret UTF-8),
   * Base64(12-byte random IV || ciphertext+tag).
   */
  private String encrypt(String value, String secret) throws GeneralSecurityException {
    byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
    byte[] iv = new byte[12];
    _random.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
    System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
    return Base64.getEncoder().encodeToString(out);
  }

  /**
   * A token held by the platform side.
   */
  private final class StoredToken {
    private final String _accessToken;
    private final String _refreshToken;
    private final Long _expiry;
    private final long _version;

    private StoredToken(String accessToken, String refreshToken, Long expiry, long version) {
      _accessToken = accessToken;
      _refreshToken = refreshToken;
      _expiry = expiry;
      _version = version;
    }

    /**
     * The token as JSON, its access and refresh tokens encrypted with the secret, expires_in from now.
     */
    private String toJson(String secret) throws GeneralSecurityException {
      StringBuilder sb = new StringBuilder("{\"access_token\":\"").append(encrypt(_accessToken, secret))
          .append("\",\"token_type\":\"Bearer\"");
      if (_refreshToken != null) {
        sb.append(",\"refresh_token\":\"").append(encrypt(_refreshToken, secret)).append('"');
      }
      if (_expiry != null) {
        sb.append(",\"expires_in\":").append((_expiry - System.currentTimeMillis()) / 1000);
      }
      return sb.append('}').toString();
    }
  }
}
