/*
 * Exercises the auth token manager against a local token service stub that records the last
 * request it got. The stub serves a standard OAuth2 token endpoint and the platform's token
 * retrieve and update requests. Each test gets a fresh stub on a free port and an engine whose
 * account secret and container URL point at it. Tests check the requests the stub saw, token
 * versions, header values and the token file stored on disk. The helpers build credentials with an
 * encrypted client secret, and one deploys a newly generated RSA certificate for the JWT grant.
 */
package com.elsatia.execution;

import com.elsatia.connector.ConnectorContext;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.execution.AuthTokenManager.AuthToken;
import com.elsatia.model.connector.OAuth2RefreshAuthScheme;
import com.elsatia.stub.tokenservice.TokenServiceStub;
import com.elsatia.util.PropertyUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthTokenManagerTest {

  private static final String SECRET = "acct-secret";
  private static final String OAUTH2 = AuthTokenManager.TYPE_OAUTH2;
  private static final ObjectMapper JSON = new ObjectMapper();

  private TokenServiceStub stub;
  private TestEngine engine;
  private String tokenUrl;

  @BeforeEach
  void startStub() throws IOException {
    // Port 0 lets the stub take a free port, read back with getPort. The map registers the test
    // account with the same secret given to the engine below.
    stub = new TokenServiceStub(0, Map.of(TestEngine.ACCOUNT, SECRET));
    stub.start();
    // This client id and secret must match what the credential helpers send. A later test
    // registers the client again with another secret to force an invalid_client answer.
    stub.addClient("app", "s3cret");
    String url = "http://localhost:" + stub.getPort();
    tokenUrl = url + "/oauth2/token";
    // The container URL is the stub's base address. The credentials name the token path under it
    // explicitly.
    engine = new TestEngine("com.elsatia.account.acct.secret", SECRET, "com.elsatia.container.url", url);
  }

  @AfterEach
  void stop() {
    engine.close();
    stub.stop();
  }

  @Test
  void connectorGetsTokenAndHeaderInsideAnExecution() throws Exception {
    // Holds the header computed on the execution thread so the test thread can check it after the
    // run.
    AtomicReference<String> header = new AtomicReference<>();
    engine.process("connector", task -> {
      // Inside an execution, the service is looked up from the task's account configuration.
      AuthTokenManagerService service = AuthTokenManagerService.Lookup.getInstance(task.getAccountConfig());
      AuthToken token = service.getAuthToken("crm", null, OAUTH2, null, clientCredentials(), null);
      header.set(service.getOAuth2AccessTokenHeaderValue(token, null));
    });
    engine.start();
    assertEquals(ExecutionRecord.Status.COMPLETE, engine.run("connector").getStatus());
    // The header is "Bearer" followed by the access token the stub issued last.
    assertEquals("Bearer " + stub.getLastIssuedAccessToken(), header.get());
  }

  @Test
  void clientCredentialsTokenIsStoredEncryptedReusedAndCycledWhenHandedBack() throws Exception {
    AuthTokenManagerService service = AuthTokenManagerService.Lookup.getInstance(engine.account);
    AuthToken token = service.getAuthToken("crm", null, OAUTH2, null, clientCredentials(), null);
    // The same map object is compared later with assertSame, which proves no further token request
    // was sent.
    Map<String, String> sent = stub.getLastTokenRequest();
    assertEquals(List.of("client_credentials", "app", "s3cret", "read", "api"), List.of(sent.get("grant_type"),
        sent.get("client_id"), sent.get("client_secret"), sent.get("scope"), sent.get("audience")));
    String accessToken = stub.getLastIssuedAccessToken();
    assertEquals(accessToken, token.getValues().get("access_token"));
    // A newly fetched client-credentials token starts at version 1.
    assertEquals(1L, token.getVersion());

    // The token file is named by the key under the account's token directory. It holds the token
    // JSON under auth_token, with the access token encrypted; the account's crypto context
    // decrypts it back to the issued value.
    Properties stored = PropertyUtil.load(new FileInputStream(new File(engine.account.getAuthTokenDirectory(), "crm")));
    String storedAccess = JSON.readTree(stored.getProperty("auth_token")).get("access_token").asText();
    assertNotEquals(accessToken, storedAccess);
    assertEquals(accessToken, engine.account.getCryptoContext().decrypt(storedAccess));
    assertEquals("1", stored.getProperty("version"));

    // from memory, then from disk by a fresh manager: no request either time
    assertSame(token, service.getAuthToken("crm", null, OAUTH2, null, clientCredentials(), null));
    // A manager from AuthTokenManager.create has not handed out this token, so getting the same
    // access token shows the stored file is read back.
    assertEquals(accessToken, AuthTokenManager.create(engine.account)
        .getAuthToken("crm", null, OAUTH2, null, clientCredentials(), null).getValues().get("access_token"));
    assertSame(sent, stub.getLastTokenRequest());

    // handed back, the token is taken as used up: the next version is fetched
    AuthToken next = service.getAuthToken("crm", null, OAUTH2, null, clientCredentials(), token);
    assertEquals(2L, next.getVersion());
    assertEquals(stub.getLastIssuedAccessToken(), next.getValues().get("access_token"));
    assertNotEquals(accessToken, next.getValues().get("access_token"));
  }

  @Test
  void jwtBearerSendsAnAssertionSignedWithTheCertificateKey() throws Exception {
    // The certificate component must exist before the credentials refer to it by the id "signer".
    KeyStore keyStore = deployCertificate("signer");
    AuthTokenCredentialsBuilder builder = new AuthTokenCredentialsBuilder().withGrantType("jwt-bearer")
        .withAccessTokenEndpoint(tokenUrl);
    // The assertion gets issuer, subject, audience, a 300-second lifetime and one extended claim.
    // Its signing key comes from the certificate component through a connector context.
    builder.newJwtAssertionParametersBuilder().withSignatureAlgorithm("RS256").withIssuer("iss-1")
        .withSubject("sub-1").withAudience("aud-1").withExpiration(300).withExtendedClaims(Map.of("tenant", "t-1"))
        .withSignatureKey(new ConnectorContext(engine.account, "dir"), "signer");
    AuthToken token = AuthTokenManagerService.Lookup.getInstance(engine.account)
        .getAuthToken("jwt", null, OAUTH2, null, builder.build(), null);
    assertEquals(stub.getLastIssuedAccessToken(), token.getValues().get("access_token"));

    Map<String, String> sent = stub.getLastTokenRequest();
    assertEquals("urn:ietf:params:oauth:grant-type:jwt-bearer", sent.get("grant_type"));
    // A JWT is three base64url parts separated by dots: header, claims and signature.
    String[] jwt = sent.get("assertion").split("\\.");
    assertEquals("RS256", decode(jwt[0]).get("alg").asText());
    JsonNode claims = decode(jwt[1]);
    assertEquals(List.of("iss-1", "sub-1", "aud-1", "t-1"), List.of(claims.get("iss").asText(),
        claims.get("sub").asText(), claims.get("aud").asText(), claims.get("tenant").asText()));
    // Checking exp minus iat instead of either value keeps the test independent of the clock.
    assertEquals(300, claims.get("exp").asLong() - claims.get("iat").asLong());
    // RS256 is SHA-256 with RSA. The signature covers the ASCII bytes of "header.claims" and is
    // checked with the certificate's public key.
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(keyStore.getCertificate(keyStore.aliases().nextElement()));
    verifier.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
    assertTrue(verifier.verify(Base64.getUrlDecoder().decode(jwt[2])));
  }

  @Test
  void codeAndPasswordGrantsRetrieveFirstThenRefreshFromThePlatform() throws Exception {
    AuthTokenManagerService service = AuthTokenManagerService.Lookup.getInstance(engine.account);
    // Seeds the platform side with key ck, access a-1, refresh r-1 and version 3 for the test
    // account.
    stub.seedToken(TestEngine.ACCOUNT, "ck", "a-1", "r-1", 3600L, 3);
    AuthToken first = service.getAuthToken("ck", null, OAUTH2, OAuth2RefreshAuthScheme.BASIC_AUTH,
        platformCredentials("code"), null);
    Map<String, String> sent = stub.getLastAuthRequest();
    // With no known token, the code grant sends a retrieve request for the key with version 0 and
    // returns the seeded version 3.
    assertEquals(List.of("OAuth2AccessTokenRetrieve", "ck", "0"),
        List.of(sent.get("requestType"), sent.get("accessTokenKey"), sent.get("version")));
    assertEquals(List.of("a-1", "r-1"), List.of(first.getValues().get("access_token"), first.getValues().get("refresh_token")));
    assertEquals(3L, first.getVersion());

    // Handing back the first token turns the call into an update request. It carries version 3,
    // the refresh scheme, the client id, the decrypted secret and the token URL; the answer is
    // version 4.
    AuthToken second = service.getAuthToken("ck", null, OAUTH2, OAuth2RefreshAuthScheme.BASIC_AUTH,
        platformCredentials("code"), first);
    sent = stub.getLastAuthRequest();
    assertEquals(List.of("OAuth2AccessTokenUpdate", "3", "basic_auth", "app", "s3cret", tokenUrl),
        List.of(sent.get("requestType"), sent.get("version"), sent.get("refreshAuthScheme"), sent.get("clientId"),
            sent.get("clientSecret"), sent.get("accessTokenURL")));
    assertEquals(4L, second.getVersion());
    assertEquals(stub.getLastIssuedAccessToken(), second.getValues().get("access_token"));

    // the password grant refreshes with the request body scheme whatever scheme is given
    AuthToken third = service.getAuthToken("pk", null, OAUTH2, OAuth2RefreshAuthScheme.BASIC_AUTH,
        platformCredentials("password"), second);
    sent = stub.getLastAuthRequest();
    assertEquals(List.of("OAuth2AccessTokenUpdate", "4", "req_body_params_auth"),
        List.of(sent.get("requestType"), sent.get("version"), sent.get("refreshAuthScheme")));
    assertEquals(5L, third.getVersion());
  }

  @Test
  void aPlatformAnswerThatIsNotNewerKeepsTheKnownToken() throws Exception {
    stub.seedToken(TestEngine.ACCOUNT, "ck", "a-1", "r-1", 3600L, 5);
    AuthToken known = AuthTokenManager.create(engine.account).getAuthToken("ck", null, OAUTH2, null,
        platformCredentials("code"), null);
    // A second, separate retrieval gives a token of the same version 5 for the override to return.
    AuthToken sameVersion = AuthTokenManager.create(engine.account).getAuthToken("ck", null, OAUTH2, null,
        platformCredentials("code"), null);
    // a platform that answers a refresh with a token of the version already known
    AuthTokenManager manager = new AuthTokenManager(engine.account) {
      @Override
      public AuthToken updateAuthToken(String key, String type, OAuth2RefreshAuthScheme scheme, AuthTokenAction action,
          AuthTokenCredentials credentials, long version) {
        // The manager must ask to REFRESH from the handed-back token's version 5.
        assertEquals(List.of(AuthTokenAction.REFRESH, 5L), List.of(action, version));
        return sameVersion;
      }
    };
    // The answer's version is not above the known one, so getAuthToken returns the handed-back
    // token itself.
    assertSame(known, manager.getAuthToken("other", null, OAUTH2, null, platformCredentials("code"), known));
  }

  @Test
  void inlineDefaultTokenIsUsedWithoutRequestAndGivesBearerHeader() throws Exception {
    AuthTokenManagerService service = AuthTokenManagerService.Lookup.getInstance(engine.account);
    // The inline value holds the access token encrypted with the account's crypto context, and no
    // key is given.
    String json = "{\"access_token\":\"" + engine.account.getCryptoContext().encrypt("inline-1")
        + "\",\"token_type\":\"Bearer\"}";
    // The "TO:"-prefixed form and the bare JSON are both accepted and give the same header.
    for (String value : List.of("TO:" + json, json)) {
      AuthToken token = service.getAuthToken(null, value, OAUTH2, null, null, null);
      assertEquals("Bearer inline-1", service.getOAuth2AccessTokenHeaderValue(token, null));
    }
    // Neither endpoint of the stub was called.
    assertNull(stub.getLastTokenRequest());
    assertNull(stub.getLastAuthRequest());
  }

  @Test
  void refusesOtherTokenTypesAndAMissingTokenAndKey() {
    AuthTokenManagerService service = AuthTokenManagerService.Lookup.getInstance(engine.account);
    // Only the OAuth2 type is accepted; any other fails with UnsupportedOperationException naming
    // the type.
    UnsupportedOperationException type = assertThrows(UnsupportedOperationException.class,
        () -> service.getAuthToken("crm", null, "OAUTH1", null, clientCredentials(), null));
    assertEquals("Invalid Auth Token type: OAUTH1", type.getMessage());
    IOException missing = assertThrows(IOException.class,
        () -> service.getAuthToken(null, null, OAUTH2, null, clientCredentials(), null));
    assertEquals("OAuth2 Access Token not set", missing.getMessage());
  }

  @Test
  void errorAnswersOfTheEndpointsBecomeIOExceptions() throws Exception {
    AuthTokenManagerService service = AuthTokenManagerService.Lookup.getInstance(engine.account);
    // These token parameters supply an assertion that is not a JWT, so the stub answers
    // invalid_grant. The message puts the error code in brackets, followed by the description and
    // the error URI.
    AuthTokenCredentialsBuilder jwt = new AuthTokenCredentialsBuilder().withGrantType("jwt-bearer")
        .withAccessTokenEndpoint(tokenUrl).withAccessTokenParameters(Map.of("assertion", "not-a-jwt"));
    jwt.newJwtAssertionParametersBuilder().withIssuer("iss-1");
    IOException jwtError = assertThrows(IOException.class,
        () -> service.getAuthToken("jwt", null, OAUTH2, null, jwt.build(), null));
    assertEquals("[invalid_grant] assertion missing or not a JWT (https://tools.ietf.org/html/rfc6749#section-5.2)",
        jwtError.getMessage());

    // Registering the client again with another secret makes the next client-credentials request
    // fail with invalid_client, kept as an OAuthProblemException cause.
    stub.addClient("app", "other");
    IOException ccError = assertThrows(IOException.class,
        () -> service.getAuthToken("crm", null, OAUTH2, null, clientCredentials(), null));
    assertEquals("invalid_client", assertInstanceOf(OAuthProblemException.class, ccError.getCause()).getError());

    // The platform answers an unknown key with a 404, which ends up in the IOException message.
    IOException platformError = assertThrows(IOException.class,
        () -> service.getAuthToken("unknown", null, OAUTH2, null, platformCredentials("code"), null));
    assertTrue(platformError.getMessage().startsWith("Failed retrieving OAuth Token: "), platformError.getMessage());
    assertTrue(platformError.getMessage().contains("404"), platformError.getMessage());
  }

  /**
   * Client-credentials grant with scope "read" and an extra audience parameter "api". The secret
   * is stored encrypted and sent decrypted, as the first token test asserts.
   */
  private AuthTokenCredentials clientCredentials() {
    AuthTokenCredentialsBuilder builder = new AuthTokenCredentialsBuilder().withGrantType("client_credentials")
        .withAccessTokenEndpoint(tokenUrl).withScope("read").withAccessTokenParameters(Map.of("audience", "api"));
    builder.newOAuth2CredentialsBuilder().withClientId("app")
        .withClientSecret(engine.account.getCryptoContext().encrypt("s3cret"));
    return builder.build();
  }

  /**
   * Credentials for grants handled through the platform; only the grant type differs between code
   * and password.
   */
  private AuthTokenCredentials platformCredentials(String grantType) {
    AuthTokenCredentialsBuilder builder = new AuthTokenCredentialsBuilder().withGrantType(grantType)
        .withAccessTokenEndpoint(tokenUrl);
    builder.newOAuth2CredentialsBuilder().withClientId("app")
        .withClientSecret(engine.account.getCryptoContext().encrypt("s3cret"));
    return builder.build();
  }

  /** Generates an RSA key pair in a PKCS12 store and deploys it as a private certificate component. */
  private KeyStore deployCertificate(String componentId) throws Exception {
    AccountConfig account = engine.account;
    File dir = new File(account.getAccountDirectory(), "component");
    File file = new File(dir, componentId + ".p12");
    // Runs the JDK keytool to create a 2048-bit RSA key pair, valid one day, in a PKCS12 store
    // whose store and key passwords are the same.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=signer", "-validity", "1",
        "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "storepw", "-keypass", "storepw")
        .redirectErrorStream(true).start();
    // Output and error are merged and drained, so the process cannot block on a full pipe before
    // waitFor.
    keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
    // The test fails if keytool runs past 60 seconds or exits non-zero.
    assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool failed");
    // The component properties name the store file, its password encrypted with the account's
    // crypto context, and a PRIVATE certificate type.
    Properties props = new Properties();
    props.setProperty("name", componentId);
    props.setProperty("type", "certificate");
    props.setProperty("keystore", file.getName());
    props.setProperty("password", account.getCryptoContext().encrypt("storepw"));
    props.setProperty("certificateType", "PRIVATE");
    try (OutputStream out = new FileOutputStream(new File(dir, componentId + ".properties"))) {
      props.store(out, null);
    }
    // The store is loaded back so the test can verify the signature with its certificate.
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file)) {
      keyStore.load(in, "storepw".toCharArray());
    }
    return keyStore;
  }

  /**
   * Decodes one base64url JWT part into a JSON tree.
   */
  private static JsonNode decode(String part) throws IOException {
    return JSON.readTree(Base64.getUrlDecoder().decode(part));
  }
}
