/*
 * Declares the per-account contract for getting, updating and formatting OAuth auth tokens as
 * header values, plus a nested lookup that fetches an account's implementation from its
 * configuration's service registry.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.model.connector.OAuth2RefreshAuthScheme;
import com.elsatia.util.management.Service;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface AuthTokenManagerService extends Service {

	/**
	 * Interface fields are implicitly public, static and final, so this name is a shared constant
	 * for every implementation.
	 */
	final static String SERVICE_NAME = "AuthTokenManager";
	
	/**
	 * Unlike getAuthToken, this takes no token key, credentials, refresh scheme or existing token,
	 * only the default token and its type.
	 */
	AuthTokenManager.AuthToken getDefaultAuthToken(final String defaultAuthToken, final String authTokenType) throws IOException;
	
	AuthTokenManager.AuthToken getAuthToken(final String authTokenKey, final String defaultAuthToken, final String authTokenType, final OAuth2RefreshAuthScheme refreshAuthScheme, final AuthTokenCredentials credentials, final AuthTokenManager.AuthToken existingAuthToken) throws IOException;
	
	AuthTokenManager.AuthToken updateAuthToken(final String authTokenKey, final String authTokenType, final OAuth2RefreshAuthScheme refreshAuthScheme, final AuthTokenAction tokenAction, final AuthTokenCredentials credentials, final long version) throws IOException;
	
    /**
     * The connection is passed alongside the token, so producing the header value may depend on
     * the target connection.
     */
    String getOAuth2AccessTokenHeaderValue(final AuthTokenManager.AuthToken authToken, final HttpURLConnection conn) throws IOException;

    /**
     * This class cannot be instantiated and only holds the static lookup.
     */
    final class Lookup {
        private Lookup() {
        }
        /**
         * Each account resolves its own instance through its configuration's service registry,
         * using the registry factory constant that AuthTokenManager defines.
         */
        public static AuthTokenManagerService getInstance(final AccountConfig accountConfig) {
            return accountConfig.getService(AuthTokenManager.DEFAULT_REGISTRY_FACTORY);
        }
    }
    
}
