package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerUtil;
import com.elsatia.container.config.RequestUtil;
import com.elsatia.model.connector.OAuth2RefreshAuthScheme;
import com.elsatia.model.platform.OAuth2AccessResponse;
import com.elsatia.model.platform.OAuth2AccessTokenRetrieve;
import com.elsatia.model.platform.OAuth2AccessTokenUpdate;
import com.elsatia.oauth.ElsatiaOAuth2TokenResponse;
import com.elsatia.restlet.client.ClientUtil;
import com.elsatia.restlet.client.ResponseUtil;
import com.elsatia.restlet.jaxb.JAXBRepresentation;
import com.elsatia.restlet.jaxb.JAXBUtil;
import com.elsatia.util.Base64Util;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.EqualsBuilder;
import com.elsatia.util.FileUtil;
import com.elsatia.util.HashCodeBuilder;
import com.elsatia.util.NumberUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.URLUtil;
import com.elsatia.util.json.JSONUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.JAXBException;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.restlet.Client;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;

/**
 * This service will lookup/refresh OAuth2 access tokens
 *
 *
 */
public class AuthTokenManager implements AuthTokenManagerService {
    private static final String ERROR_INVALID_AUTH_TOKEN_TYPE = "Invalid Auth Token type: ";

	protected final static Logger LOG = Logger.getLogger("com.elsatia.execution");

	protected static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";

    public static final String PROP_AUTH_TOKEN_URL = "authTokenURL";

    /** Property which holds the expiration of the access token */
    public static final String PROP_TOKEN_EXPIRATION = "expires";

    /** Property which holds the version of the auth token **/
	public static final String PROP_VERSION = "version";

	public static final String AUTH_TOKEN = "auth_token";

	/** OAuth 2.0 auth token type */
	public static final String TYPE_OAUTH2 = "OAUTH2";

	// Maximum number of auth tokens cached.
	private static final int MAX_CACHE_SIZE = 1000;

	private static final String ACCOUNT_SEGMENT = "account";

	///////////////////////////////////////////////////////////////////////////
	// OAuth 2.0 Access Token Params

	public static final String OAUTH_GRANT_TYPE = "grant_type";
	public static final String OAUTH_CLIENT_ID = "client_id";
	public static final String OAUTH_CLIENT_SECRET = "client_secret";
	public static final String OAUTH_TOKEN_TYPE = "token_type";
	public static final String OAUTH_ACCESS_TOKEN = "access_token";
	public static final String OAUTH_REFRESH_TOKEN = "refresh_token";
	public static final String OAUTH_EXPIRES_IN = "expires_in";
	public static final String OAUTH_SCOPE = "scope";
	public static final String OAUTH_ACCESS_TOKEN_PARAMS = "OAUTH_ACCESS_TOKEN_PARAMS";

	// OAuth 2.0 Utility Values

	private static final String AUTH_SEGMENT = "auth";

	///////////////////////////////////////////////////////////////////////////

	private static final String PROP_MAC_KEY = "mac_key";
	private static final String PROP_MAC_ALGORITHM = "mac_algorithm";
	private static final String TOKEN_TYPE_MAC = "mac";
	private static final String TOKEN_TYPE_BEARER = "bearer";
	private static final String HEADER_BEARER = "Bearer";

	private static final String GRANT_TYPE_CODE = "code";
	private static final String GRANT_TYPE_PASSWORD = "password";
	private static final String GRANT_TYPE_JWT_BEARER = "jwt-bearer";

	// Auth Token Key / Values
	private static final String AT_TOKEN_TYPE = "TO:";
	private static final String AT_KEY_TYPE = "KY:";
	private static final String AT_TOKEN_AND_KEY_TYPE = "TK:";
	private static final char AT_TYPE_SEP = ':';

	private static final List<String> OAUTH2_ENCRYPTED_FIELDS = Arrays.asList(new String[] { OAUTH_ACCESS_TOKEN,
			OAUTH_REFRESH_TOKEN });

	private static final ObjectReader MAP_READER;

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private final AccountConfig _accountConfig;
	private final String _authUrl;

	// thread-safe map of key to auth token
	private final ConcurrentMap<String, AuthTokenValue> _authTokens = ContainerUtil
			.<String, AuthTokenValue> newConcurrentSimpleCache(MAX_CACHE_SIZE);

	static {
		// The reader is built inside doPrivileged so type construction runs with this class's
		// permissions when a security manager is active.
		MAP_READER = AccessController.doPrivileged(new PrivilegedAction<ObjectReader>() {
			@Override
			public ObjectReader run() {
				return OBJECT_MAPPER.reader(OBJECT_MAPPER.getTypeFactory().constructMapType(HashMap.class,
						String.class, Object.class));
			}
		});
	}

	public static final ServiceRegistry.Factory DEFAULT_REGISTRY_FACTORY = new ServiceRegistry.Factory() {
        @Override
        public Service create(Object context) {
            // The registry context must be an AccountConfig; anything else fails with
            // ClassCastException.
            return new AuthTokenManager((AccountConfig) context);
        }

        @Override
        public String getServiceName() {
            return SERVICE_NAME;
        }
    };

	public static AuthTokenManager create(AccountConfig accountConfig) {
		return new AuthTokenManager(accountConfig);
	}

	/**
	 * Constructor for the Auth Token lookup service
	 */
	public AuthTokenManager(AccountConfig accountConfig) {
		_accountConfig = accountConfig;
		// The platform endpoint is the container URL followed by account/<accountId>/auth. Both
		// refresh and retrieve POST here.
		_authUrl = URLUtil.makeUrlString(
				_accountConfig.getContainerConfig().getContainerUrl(),
				ACCOUNT_SEGMENT,
				_accountConfig.getAccountId(),
				AUTH_SEGMENT);
	}

	public String getName() {
		return SERVICE_NAME;
	}

	/*
	 * TODO: clean the directory?
	 */
	public void stop() {
	}


	/**
	 * Retrieves an AuthToken for the authTokenKey provided.  This method is intended to be used when the authTokenKey
	 * maps to an existing value in the configured Auth Token directory.
	 */
	public AuthToken getAuthToken(String authTokenKey, String defaultAuthToken, String authTokenType,
								  OAuth2RefreshAuthScheme refreshAuthScheme, AuthTokenCredentials credentials, AuthToken existingAuthToken)
			throws IOException {

		String[] authTokParts = splitAuthTokenValue(defaultAuthToken);
		// A key embedded in the default value wins over the key argument. The argument is used
		// only when the value carries no key.
		authTokenKey = ObjectUtil.defaultIfNull(authTokParts[0], authTokenKey);
		defaultAuthToken = authTokParts[1];

		AuthToken authToken = null;

		// First, lookup the key within the service's cache
		if (StringUtil.isEmpty(authTokenKey)) {
			if (StringUtil.isEmpty(defaultAuthToken)) {
				throw new IOException("OAuth2 Access Token not set");
			}
			AuthTokenValue authTokenValue = _authTokens.get(defaultAuthToken);
			if (authTokenValue == null) {
				AuthToken newAuthToken = getDefaultAuthToken(defaultAuthToken, authTokenType);
				// The instance returned here is used rather than the new one, so a caller that
				// loses the race shares the same entry, and later its lock, with the winner.
				authTokenValue = CollectionUtil.putIfAbsent(_authTokens, defaultAuthToken, new AuthTokenValue(
						newAuthToken));
			}
			authToken = authTokenValue.getAuthToken();
		} else {
			AuthTokenVersion authTokenVersion = new AuthTokenVersion();

			// Add order matters. A later source replaces the held token only with a strictly
			// higher version, so on a tie the earlier source is kept (GIVEN before MEMORY before
			// DISK before PLATFORM).
			authTokenVersion.addAuthToken(existingAuthToken, AuthTokenVersion.Location.GIVEN);


			AuthTokenValue authTokenValue = _authTokens.get(authTokenKey);
			if (authTokenValue == null) {
				authTokenValue = CollectionUtil.putIfAbsent(_authTokens, authTokenKey, new AuthTokenValue());
			}
			authTokenVersion.addAuthToken(authTokenValue.getAuthToken(), AuthTokenVersion.Location.MEMORY);

			// This is the unsynchronized fast path: no lock is taken while a valid token is held.
			if (!authTokenVersion.hasValidAuthToken()) {
				// Callers for the same key serialize here. A thread that waited sees the token
				// refreshed by the thread before it only through the disk file, which
				// updateAuthToken persists before the lock is released. The in-memory value
				// collected above is not re-read.
				synchronized (authTokenValue) {
					// then lookup the key within the config auth token directory
					File authTokenFile = getAuthTokenFile(authTokenKey);
					if (authTokenFile.exists()) {
						// Token was in the directory, process it
						authTokenVersion.addAuthToken(
								loadAuthTokenFromFile(authTokenType, ContainerUtil.readSharedFile(authTokenFile)),
								AuthTokenVersion.Location.DISK);
					}

					if (!authTokenVersion.hasValidAuthToken()) {
						// If auth token was not in cache or directory, it must be expired.  Get a new one!
						// Retrieving a new token from the platform will cause the refresh token to be cycled.
						// It is important to throw away the cached instance and retrieve a new one
						authTokenValue.setAuthToken(null);
						// pull the version of the current instance
						authToken = authTokenVersion.getAuthToken();

                        AuthTokenAction authTokenAction = AuthTokenAction.RETRIEVE;
                        // With no token from any source, the platform is asked to RETRIEVE at
                        // version 0. Otherwise it is asked to REFRESH, sending the highest version
                        // seen (0 if that version cannot be parsed).
                        long version = 0;
                        if (authToken != null) {
                            authTokenAction = AuthTokenAction.REFRESH;
                            version = NumberUtil.toLong(authToken.getVersion(), 0L);
                        }

						// getAuthToken against the platform, see if the version came back newer
						authToken = updateAuthToken(authTokenKey, authTokenType, refreshAuthScheme, authTokenAction, credentials, version);

						// The platform result goes through the same version comparison, so a
						// result that is not newer does not replace the held token.
						authTokenVersion.addAuthToken(authToken, AuthTokenVersion.Location.PLATFORM);
					} else {
						LOG.finest("Loaded persisted auth token for key " + authTokenKey);
					}
					// if retrieving/refreshing worked, update the cache instance
					authTokenValue.setAuthToken(authTokenVersion.getAuthToken());
				}
			} else {
				LOG.finest("Auth token " + authTokenKey + " already loaded.");
			}
			authToken = authTokenVersion.getAuthToken();
		}

		return authToken;
		}


	/**
	 * Returns the default AuthToken (one passed as a value) by converting the default authTokenValue to an AuthToken
	 * Expiration will be 0 (never expires) and version will be 1
	 */
	public AuthToken getDefaultAuthToken(String defaultAuthToken, String authTokenType) throws IOException {
		@SuppressWarnings("unchecked")
		Map<String, String> authTokenProps = parseJSON(defaultAuthToken);
		decryptProperties(authTokenProps, authTokenType);
		return new AuthToken(authTokenProps, 0, 1); // Expiration default to 0 (never), version default to 1
	}


	/**
	 * Loads an auth token from the specified input stream, decrypts the values and returns the AuthToken
	 */
	protected AuthToken loadAuthTokenFromFile(String authTokenType, InputStream authTokenFileInputStream)
			throws IOException {

		AuthToken authToken = null;
		Properties props = PropertyUtil.load(authTokenFileInputStream);
		Map<String, String> authTokenProps = parseJSON(props.getProperty(AUTH_TOKEN));
		// Only non-blank JSON reaches this point, because a missing or blank auth_token property
		// already threw in parseJSON. This check skips only an empty object such as {}.
		if (!CollectionUtil.isEmpty(authTokenProps)) {
			decryptProperties(authTokenProps, authTokenType);
			// A missing "expires" defaults to 0 (never expires) and a missing "version" to 1,
			// matching default tokens.
			authToken = new AuthToken(authTokenProps,
					PropertyUtil.getLongProperty(props, PROP_TOKEN_EXPIRATION, 0),
					PropertyUtil.getLongProperty(props, PROP_VERSION, 1));
		}
		return authToken;
	}


	/**
	 * Returns the complete value of the OAuth 2.0 Access Token header value for the given URL and AuthToken
	 */
	public String getOAuth2AccessTokenHeaderValue(AuthToken authToken, HttpURLConnection conn) throws IOException {
		// A null token is rejected as an argument error rather than yielding an empty header.
		if (authToken == null) {
			throw new IllegalArgumentException("Unable to build OAuth 2.0 Header.  The Auth Token is null.");
		}

		return buildHeaderValue(authToken, conn);
	}

	/**
	 * Retrieves or refreshes the token and persists it to the auth token directory.
	 */
	public AuthToken updateAuthToken(String authTokenKey, String authTokenType,
			OAuth2RefreshAuthScheme refreshAuthScheme, AuthTokenAction tokenAction, AuthTokenCredentials credentials,
			long version) throws IOException {
		AuthToken authToken = null;

		if (ObjectUtil.equals(authTokenType, TYPE_OAUTH2)) {
			String grantType = credentials.getGrantType();
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.finest(tokenAction + " auth token key " + authTokenKey + " for grant type: " + credentials.getGrantType());
			}
			// Only the code and password grants distinguish refresh from retrieve. Client
			// credentials and JWT bearer always fetch a fresh token.
			if (grantType.equals(GRANT_TYPE_CODE) || grantType.equals(GRANT_TYPE_PASSWORD)) {
				switch (tokenAction) {
					case REFRESH:
						if (grantType.equals(GRANT_TYPE_CODE)) {
							// Grant type code uses the given refresh token auth scheme.
							authToken = refreshOAuth2Token(authTokenKey, refreshAuthScheme, credentials, version);
						} else {
							// Grant type password uses the request body params auth scheme.
							authToken = refreshOAuth2Token(authTokenKey, credentials, version);
						}
						break;
					case RETRIEVE:
						authToken = retrieveOAuth2Token(authTokenKey, version);
						break;
					default:
						throw new UnsupportedOperationException("Invalid Auth Token Action: " + tokenAction);
				}
			} else if (grantType.equals(GRANT_TYPE_CLIENT_CREDENTIALS)) {
				// Tokens fetched directly from the authorization server get the next version
				// locally (version + 1). Platform-backed grants take the version the platform
				// returns.
				authToken = getAuthTokenClientCredentials(credentials, version);
			} else if (grantType.equals(GRANT_TYPE_JWT_BEARER)) {
				authToken = getAuthTokenJwtBearer(credentials, version);
			}
			// Persist while access_token and refresh_token are still encrypted, then decrypt the
			// same map in place. The file keeps ciphertext and the returned token holds plaintext;
			// swapping these two calls would write plaintext to disk.
			persistAuthToken(authTokenKey, authToken);
			// Decrypt, so that the return value can be used within the service.
			decryptProperties(authToken.getValues(), authTokenType);
		} else {
			throw new UnsupportedOperationException(ERROR_INVALID_AUTH_TOKEN_TYPE + authTokenType);
		}

		return authToken;
	}

	private AuthToken refreshOAuth2Token(String authTokenKey, AuthTokenCredentials credentials,
			long version) throws IOException {
		return refreshOAuth2Token(authTokenKey, OAuth2RefreshAuthScheme.REQ_BODY_PARAMS_AUTH, credentials, version);
	}

	private AuthToken refreshOAuth2Token(String authTokenKey, OAuth2RefreshAuthScheme refreshAuthScheme,
			AuthTokenCredentials credentials, long version) throws IOException {
		OAuth2AccessTokenUpdate update = new OAuth2AccessTokenUpdate()
				.withAccessTokenKey(authTokenKey)
				.withAccessTokenURL(credentials.getAccessTokenEndpoint())
				.withClientId(credentials.getClientId())
				.withClientSecret(_accountConfig.getCryptoContext().decrypt(credentials.getClientSecret()))
				.withRefreshAuthScheme(refreshAuthScheme.value())
				.withVersion(version);

		Response resp;
		Client client = RequestUtil.newClient();
		try {
			Representation representation = new JAXBRepresentation(update);
			Request request = RequestUtil.formatRetryableRequest(Method.POST, _authUrl, representation,
					ContainerConfig.SHORT_RETRY, _accountConfig.getContainerConfig());

			// The request is retried per SHORT_RETRY, and any non-success status becomes an
			// IOException carrying the response message.
			resp = ClientUtil.handle(client, request, ContainerConfig.SHORT_RETRY);
			if (!resp.getStatus().isSuccess()) {
				throw new IOException("Failed updating OAuth Token: " + ResponseUtil.getMessage(resp));
			}

		} catch (JAXBException e) {
			throw new IOException("Failed to prepare OAuth Token Update request.", e);
		} catch (GeneralSecurityException e) {
			throw new IOException("Failed executing OAuth Token Update request", e);
		}
		return processOAuth2Result(resp.getEntity());
	}

	private AuthToken retrieveOAuth2Token(String authTokenKey, long version) throws IOException {
		OAuth2AccessTokenRetrieve retrieveToken = new OAuth2AccessTokenRetrieve().withAccessTokenKey(authTokenKey)
				.withVersion(version);
		Response resp;
		Client client = RequestUtil.newClient();
		try {
			Representation representation = new JAXBRepresentation(retrieveToken);
			Request request = RequestUtil.formatRetryableRequest(Method.POST, _authUrl, representation,
					ContainerConfig.SHORT_RETRY, _accountConfig.getContainerConfig());
			resp = ClientUtil.handle(client, request, ContainerConfig.SHORT_RETRY);
			if (!resp.getStatus().isSuccess()) {
				throw new IOException("Failed retrieving OAuth Token: " + ResponseUtil.getMessage(resp));
			}
		} catch (JAXBException e) {
			throw new IOException("Failed to prepare OAuth Token Retrieve request.", e);
		} catch (GeneralSecurityException e) {
			throw new IOException("Failed executing OAuth Token Retrieve request", e);
		}
		return processOAuth2Result(resp.getEntity());
	}

	private AuthToken getAuthTokenClientCredentials(AuthTokenCredentials credentials, long version) throws IOException {
		AuthToken authToken = null;
		try {
			// Client Credentials lets the client retrieve the token directly from the authorization server, providing a
			// client id and secret.  First, build the request.
			OAuthClientRequest.TokenRequestBuilder requestBuilder = OAuthClientRequest
					.tokenLocation(credentials.getAccessTokenEndpoint())
					.setGrantType(GrantType.CLIENT_CREDENTIALS)
					.setClientId(credentials.getClientId())
					.setScope(credentials.getScope())
					.setClientSecret(_accountConfig.getCryptoContext().decrypt(credentials.getClientSecret()));
			// Retrieve any access token parameters that were set to be sent, and append them to the request
			Map<String, String> accessTokenParameters = credentials.getAccessTokenParameters();
			if (!CollectionUtil.isEmpty(accessTokenParameters)) {
				for (String name : accessTokenParameters.keySet()) {
					requestBuilder.setParameter(name, accessTokenParameters.get(name));
				}
			}
			OAuthClientRequest request = requestBuilder.buildBodyMessage();

			// Execute the request and process the response
			OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

			ElsatiaOAuth2TokenResponse oAuthResponse = oAuthClient.accessToken(request, ElsatiaOAuth2TokenResponse.class);

			// encrypt the token values of the response
			processTokenResponse(oAuthResponse);
			authToken = createAuthToken(oAuthResponse.getBodyAsJSON(), TYPE_OAUTH2, version + 1);

		} catch (OAuthSystemException e) {
			throw new IOException("Error getting access token", e);
		} catch (OAuthProblemException e) {
			throw new IOException("Error getting access token", e);
		} catch (GeneralSecurityException e) {
			throw new IOException("Error getting access token - encrypting value");
		} catch (SQLException e) {
			throw new IOException("Error getting access token - encrypting value");
		}
		return authToken;
	}

	/**
	 * Encrypt values of oAuthResponse
	 *
	 * @param oAuthResponse
	 * @throws GeneralSecurityException
	 * @throws SQLException
	 * @throws IOException
	 */
	private void processTokenResponse(ElsatiaOAuth2TokenResponse oAuthResponse) throws GeneralSecurityException,
			SQLException, IOException {
		oAuthResponse.setAccessToken(encryptValue(oAuthResponse.getAccessToken()));
		if (!StringUtil.isEmpty(oAuthResponse.getRefreshToken())) {
			// Refresh token may not be returned
			oAuthResponse.setRefreshToken(encryptValue(oAuthResponse.getRefreshToken()));
		}
	}

	private AuthToken getAuthTokenJwtBearer(AuthTokenCredentials jwtCredentials, long version) throws IOException {
		return createAuthToken(AuthJwtClient.newInstance(_accountConfig, jwtCredentials).requestAccessToken(),
				TYPE_OAUTH2, version + 1);
	}

	/**
	 * Persists the given AuthToken to the auth token directory.
	 */
	private void persistAuthToken(String key, AuthToken authToken) throws IOException {
		Properties props = new Properties();
		// Writes the same three keys loadAuthTokenFromFile reads back: the token map as JSON under
		// auth_token, plus expires and version.
		props.setProperty(AUTH_TOKEN, writeJSON(authToken.getValues()));
		props.setProperty(PROP_TOKEN_EXPIRATION, String.valueOf(authToken.getExpiration()));
		props.setProperty(PROP_VERSION, String.valueOf(authToken.getVersion()));

		File authTokenFile = getAuthTokenFile(key);
		FileUtil.ensureParentDir(authTokenFile);
		PropertyUtil.storeAtomic(authTokenFile,
				props,
				null,
				true);
	}

	private void decryptProperties(Map<String, String> props, String authTokenType) {
		if (props == null) {
			return;
		}

		List<String> encryptedKeys = getEncryptedKeys(authTokenType);
		for (String propertyName : encryptedKeys) {
			String propValue = props.get(propertyName);
			// Missing or empty values are left untouched, so a token without a refresh_token
			// decrypts without error.
			if (!StringUtil.isEmpty(propValue)) {
				props.put(propertyName, decryptValue(propValue));
			}
		}
	}

	private String decryptValue(String encryptedValue) {
		return _accountConfig.getCryptoContext().decrypt(encryptedValue);
	}

	private String encryptValue(String value) {
		return _accountConfig.getCryptoContext().encrypt(value);
	}

	private static List<String> getEncryptedKeys(String authTokenType) {
		if (ObjectUtil.equals(authTokenType, TYPE_OAUTH2)) {
			return OAUTH2_ENCRYPTED_FIELDS;
		}

		// Non-OAuth2 types have no encrypted fields, so their values pass through
		// decryptProperties unchanged.
		return Collections.emptyList();
	}

	private static String buildHeaderValue(AuthToken authToken, HttpURLConnection conn) {
		Map<String, String> tokenParams = authToken.getValues();

		// The token type defaults to Bearer and is matched case-insensitively. Any type other than
		// bearer or mac yields a null header.
		String accessTokenType = StringUtil.defaultIfEmpty(tokenParams.get(OAUTH_TOKEN_TYPE), HEADER_BEARER);
		String accessToken = tokenParams.get(OAUTH_ACCESS_TOKEN);

		if (ObjectUtil.equals(accessTokenType.toLowerCase(), TOKEN_TYPE_BEARER)) {
			return StringUtil.join(" ", new String[] { HEADER_BEARER, accessToken });
		} else if (ObjectUtil.equals(accessTokenType.toLowerCase(), TOKEN_TYPE_MAC)) {
			// MAC timestamps are whole seconds, not milliseconds.
			long timeSeconds = System.currentTimeMillis() / 1000;

			String nonce = UUID.randomUUID().toString();
			String method = conn.getRequestMethod();
			String resource = conn.getURL().getPath();
			String host = conn.getURL().getHost();
			int port = conn.getURL().getPort();

			// Normalized String
			String requestStr = StringUtil.join("\n", new Object[] { timeSeconds, nonce, method, resource, host, port })
					+ "\n\n";

			// Calculate MAC (MAC key value must be fail-safe and return null)
			String keyString = tokenParams.get(PROP_MAC_KEY);
			String macAlgorithm = tokenParams.get(PROP_MAC_ALGORITHM);
			String mac = calculateMAC(macAlgorithm, requestStr, keyString);

			// build value
			String macValue = StringUtil.join(",\n", new String[] { setValue("id", accessToken),
					setValue("ts", String.valueOf(timeSeconds)), setValue("nonce", nonce), setValue("mac", mac) });
			return StringUtil.join(" ", new String[] { "MAC", macValue });
		}

		return null;
	}

	protected File getAuthTokenFile(String authTokenKey) {
		// The key is used directly as the file name inside the account's auth token directory.
		return new File(_accountConfig.getAuthTokenDirectory(), authTokenKey);
	}

	private static String setValue(String key, String value) {
		return key + "=\"" + value + '"';
	}

	private static String calculateMAC(String macAlgorithm, String normalizedString, String keyString) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(keyString.getBytes("UTF-8"), macAlgorithm);

			Mac mac = Mac.getInstance(macAlgorithm);
			mac.init(keySpec);
			return Base64Util.encodeToString(mac.doFinal(normalizedString.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	private static AuthToken processOAuth2Result(Representation rep) throws IOException {
		try {
			OAuth2AccessResponse response = JAXBUtil
					.unmarshalTarget(OAuth2AccessResponse.class, rep.getStream());

			String accessToken = response.getAccessToken();
			// Values are stored as the platform returns them, with no encryption here;
			// updateAuthToken decrypts access_token and refresh_token afterwards. The access token
			// string may carry a prefix, so only its token part is parsed.
			return createAuthToken(accessToken, TYPE_OAUTH2, response.getVersion());
		} catch (JAXBException e) {
			throw new IOException("Unable to process OAuth access token result", e);
		}
	}

	/**
	 * Create an AuthToken with values extracted from a {@link OAuth2AccessResponse}.
	 */
	private static AuthToken createAuthToken(String authTokenStr, String authTokenType, long version)
			throws IOException {

		if (ObjectUtil.equals(authTokenType, TYPE_OAUTH2)) {
			return createAuthToken(parseJSON(splitAuthTokenValue(authTokenStr)[1]), version);
		} else {
			throw new UnsupportedOperationException(ERROR_INVALID_AUTH_TOKEN_TYPE + authTokenType);
		}
	}

	private AuthToken createAuthToken(JsonNode jsonNode, String authTokenType, long version) {
		if (ObjectUtil.equals(authTokenType, TYPE_OAUTH2)) {
			Map<String, String> params = new HashMap<String, String>();
			for (final Map.Entry<String, JsonNode> entry : JSONUtil.fieldsIterable(jsonNode)) {
				String field = entry.getKey();
				// Only access_token and refresh_token are encrypted, the same fields
				// decryptProperties later decrypts. Every other value is kept as plain text.
				if (OAUTH2_ENCRYPTED_FIELDS.contains(field)) {
					params.put(field, encryptValue(entry.getValue().asText()));
				} else {
					params.put(field, entry.getValue().asText());
				}
			}
			return createAuthToken(params, version);
		} else {
			throw new UnsupportedOperationException(ERROR_INVALID_AUTH_TOKEN_TYPE + authTokenType);
		}
	}

	private static AuthToken createAuthToken(Map<String, String> params, long version) {
		return new AuthToken(params, getExpiration(params), version);
	}

	private static long getExpiration(Map<String, String> authParams) {
		try {
			Long expiresIn = NumberUtil.toLong(authParams.get(OAUTH_EXPIRES_IN));
			// expires_in is in seconds from now and is turned into an absolute time in
			// milliseconds. For example, expires_in 3600 at now = 1,000,000 ms gives 4,600,000. A
			// missing value means the token never expires (Long.MAX_VALUE).
			return expiresIn == null ? Long.MAX_VALUE : System.currentTimeMillis() + expiresIn * 1000;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid expiration value.", e);
		}
	}

	/**
	 * Splits the authTokenValue by : (supports backwards-compatibility).
	 */
	private static String[] splitAuthTokenValue(String authTokenStr) {
		String realAuthTokKey = null;
		String realAuthTok = null;
		// Only the third character is tested first. If it is ':', the value must start with one of
		// the three prefixes or it is rejected. Otherwise the whole string is taken as the token.
		// Examples: "KY:k1" gives key "k1" and no token; "TK:k1:{...}" gives key "k1" and token
		// "{...}"; "TO:{...}" gives token "{...}". A plain JSON object, or a string shorter than
		// three characters, passes through whole as the token.
		if (StringUtil.length(authTokenStr) >= AT_KEY_TYPE.length()
				&& authTokenStr.charAt(AT_KEY_TYPE.length() - 1) == AT_TYPE_SEP) {
			if (authTokenStr.startsWith(AT_KEY_TYPE)) {
				// it's a key reference
				realAuthTokKey = authTokenStr.substring(AT_KEY_TYPE.length());
			} else if (authTokenStr.startsWith(AT_TOKEN_AND_KEY_TYPE)) {
				authTokenStr = authTokenStr.substring(AT_TOKEN_AND_KEY_TYPE.length());
				// The limit of 2 keeps any further ':' characters inside the token part.
				String[] tmp = StringUtil.fastSplit(AT_TYPE_SEP, authTokenStr, 2);
				realAuthTokKey = tmp[0];
				realAuthTok = tmp[1];
			} else if (authTokenStr.startsWith(AT_TOKEN_TYPE)) {
				realAuthTok = authTokenStr.substring(AT_TOKEN_TYPE.length());
			} else {
				throw new IllegalArgumentException("Invalid auth tok value " + authTokenStr);
			}
		} else {
			// It's backwards-compatible, all value.
			realAuthTok = authTokenStr;
		}
		// Both parts are trimmed, and blank parts become null, so callers test for null rather
		// than empty.
		return new String[] { StringUtil.trimToNull(realAuthTokKey), StringUtil.trimToNull(realAuthTok) };
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> parseJSON(String accessTokenBody) throws IOException {
		if (StringUtil.isBlank(accessTokenBody)) {
			throw new IOException("No access token available");
		}
		return convertToStringValues(MAP_READER.readValue(accessTokenBody));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> convertToStringValues(Map<String, ?> origParams)
			throws IOException {
		Map<String, String> newParams = new HashMap<String, String>();
		for (Map.Entry<String, ?> e : origParams.entrySet()) {
			Object value = e.getValue();
			if (value != null) {
				// Nested objects, arrays and collections are re-serialized as JSON text so every
				// value fits the String map. Null values stay null; numbers and booleans become
				// their toString form.
				if (value instanceof Map<?, ?> || value instanceof Collection<?> || value.getClass().isArray()) {
					value = writeJSON(value);
				} else {
					value = value.toString();
				}
			}

			newParams.put(e.getKey(), (String) value);
		}
		return newParams;
	}

	private static String writeJSON(Object objectValue) throws IOException {
		//TODO Check for default exception on mapper
		return OBJECT_MAPPER.writeValueAsString(objectValue);
	}

	 protected AccountConfig getAccountConfig() {
		return _accountConfig;
	}

	private static class AuthTokenValue {
		/**
		 * Volatile so the unsynchronized read in getAuthToken sees a token set under the lock by
		 * another thread.
		 */
		private volatile AuthToken _authToken;

		public AuthTokenValue() {
		}

		public AuthTokenValue(AuthToken authToken) {
			_authToken = authToken;
		}

		public AuthToken getAuthToken() {
			return _authToken;
		}

		public void setAuthToken(AuthToken authToken) {
			_authToken = authToken;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			AuthTokenValue that = (AuthTokenValue) o;

			return new EqualsBuilder().append(_authToken, that.getAuthToken()).isEquals();
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(_authToken).toHashCode();
		}
	}

	/**
	 * The most pertinent fields of the auth token retrieved from the platform.  This is mainly used for persisting the
	 * state to disk.
	 */
	public static class AuthToken {
		private final Map<String, String> _values;
		private final long _expiration;
		/**
		 * This is always set from a primitive long, so getVersion never returns null and the
		 * unboxing comparison in AuthTokenVersion is sound.
		 */
		private final Long _version;

		private AuthToken(Map<String, String> values, long expiration, long version) {
			_values = values;
			_expiration = expiration;
			_version = version;
		}


		public Map<String, String> getValues() {
			return _values;
		}

		public long getExpiration() {
			return _expiration;
		}

		public Long getVersion() {
			return _version;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			AuthToken authToken = (AuthToken) o;

			// Equality and hash ignore the version. Two tokens with the same values and expiration
			// are equal even when their versions differ.
			return new EqualsBuilder().append(_values, authToken.getValues())
					.append(_expiration, authToken.getExpiration()).isEquals();
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(_values).append(_expiration).toHashCode();
		}

	}

	private static class AuthTokenVersion {
		private AuthToken _authToken;
		private Location _location;

		enum Location {
			GIVEN,
			MEMORY,
			DISK,
			PLATFORM
		}

		// default to false
		private boolean _versionUpdated = false;
		private boolean _hasGiven = false;

		public AuthTokenVersion() {
		}

		/**
		 * Keeps the authToken, if it is the first one or has a higher version than the current one
		 *
		 * @param authToken the authToken to consider
		 * @param location the source of the authToken
		 */
		public void addAuthToken(AuthToken authToken, Location location) {
			if (authToken == null) {
				// no need to process an absent auth token
				return;
			}
			// The test is strictly greater, so an equal version never replaces the held token or
			// its location.
			if (_authToken == null || authToken.getVersion() > _authToken.getVersion()) {
				// This reflects the last replacement only: it is true when a later source beat a
				// token already held.
				_versionUpdated = _authToken != null;
				if (location == Location.GIVEN) {
					_hasGiven = true;
				}
				_authToken = authToken;
				_location = location;
			}
		}

		/**
		 * Returns true if the given auth token was the highest version, retrieved from a persistence, updated
		 * and not expired.
		 *
		 * @return true if all aforementioned conditions are met
		 */
		public boolean hasValidAuthToken() {
			// A token that arrived only with the request (GIVEN) never counts as valid on its own.
			// It therefore forces a disk lookup and, failing that, a platform call.
			return isLocationValid() && isAuthTokenValid() && isUpdated();
		}

		/**
		 * Returns true if the source of the auth token is memory, disk or the platform.
		 *
		 * @return true if the auth token was not the given one
		 */
		private boolean isLocationValid() {
			return _location != null && _location != Location.GIVEN;
		}

		/**
		 * Returns true if the auth token is not expired.
		 *
		 * @return true if the auth token is not expired
		 */
		private boolean isAuthTokenValid() {
			// An expiration of 0 or below means never expires. Default tokens and files without an
			// "expires" property use 0.
			return _authToken != null &&
					(_authToken.getExpiration() <= 0 || _authToken.getExpiration() > System.currentTimeMillis());
		}

		/**
		 * Returns true if the auth token is not provided on the execution request or it was the highest version.
		 * This will also return false if the given auth token version was the highest, since it does
		 * not mean the auth token has been cycled.
		 *
		 * @return true if the auth token version was updated
		 */
		private boolean isUpdated() {
			// With a given token, this is true only when a later source carried a higher version.
			// A given token that is the newest is not taken as proof that the token was cycled.
			return (!_hasGiven && _authToken != null) || (_hasGiven && _versionUpdated);
		}

		/**
		 * Gets the highest versioned auth token.
		 *
		 * @return the highest versioned auth token, null if no tokens were present.
		 */
		public AuthToken getAuthToken() {
			return _authToken;
		}
	}
}
