/*
 * Holds OAuth token settings as a Serializable object: single values sit in a string map under
 * fixed keys, named parameter groups sit in a map of maps, and the JWT assertion parameters are
 * kept beside them. newCredentialsInstance copies an OAuth2Config into these maps. The getters
 * read the values back, adding defaults for the grant type and signature algorithm. AuthJwtClient
 * reads the endpoint, scope, custom parameters and JWT settings from it.
 */
package com.elsatia.execution;

import com.elsatia.model.connector.JwtAssertionParameters;
import com.elsatia.model.connector.JwtSignatureAlgorithm;
import com.elsatia.model.connector.JwtSignatureKey;
import com.elsatia.model.connector.KeyValuePair;
import com.elsatia.model.connector.OAuth2Config;
import com.elsatia.model.connector.OAuth2GrantType;
import com.elsatia.util.ObjectUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/*
 * Container-based OAuth credentials model.
 */
public class AuthTokenCredentials implements Serializable {

	private static final long serialVersionUID = -1953522137136946572L;

	/**
	 * These are keys into _properties and _mapProperties, not request parameter names;
	 * AuthJwtClient sets its own names when it builds the token request.
	 */
	private static final String OAUTH_GRANT_TYPE = "grant_type";
	private static final String OAUTH_CLIENT_ID = "client_id";
	private static final String OAUTH_CLIENT_SECRET = "client_secret";
	private static final String OAUTH_SCOPE = "scope";
	private static final String OAUTH_ACCESS_TOKEN_URL = "authTokenURL";
	private static final String OAUTH_ACCESS_TOKEN_PARAMS = "OAUTH_ACCESS_TOKEN_PARAMS";

	private Map<String, String> _properties = new HashMap<>();
	private Map<String, Map<String, String>> _mapProperties = new HashMap<>();
	private JwtAssertionParameters _jwtParameters;

	public AuthTokenCredentials() {
		this(new JwtAssertionParameters());
	}
	
	public AuthTokenCredentials(final JwtAssertionParameters jwtParameters) {
		_jwtParameters = jwtParameters;
	}
		
	public final void addProperty(final String name, final String value) {
		_properties.put(name, value);
	}

	public final String getProperty(final String name) {
		return _properties.get(name);
	}

	public final void addPropertyMap(final String name, final Map<String, String> map) {
		_mapProperties.put(name, map);
	}

	
	public final Map<String, String> getPropertyMap(final String name) {
		// computeIfAbsent stores the empty map it creates, so callers can add entries to the
		// returned map and they are kept; newCredentialsInstance fills the access token parameters
		// this way.
		return _mapProperties.computeIfAbsent(name, k -> new HashMap<>());
	}
	
	public JwtAssertionParameters getJwtParameters() {
		return _jwtParameters;
	}

	public void setJwtParameters(JwtAssertionParameters jwtParameters) {
		_jwtParameters = jwtParameters;
	}
	
	public String getGrantType() {
		// With no grant type set, the authorization code grant is reported.
		return ObjectUtil.defaultIfNull(getProperty(OAUTH_GRANT_TYPE), OAuth2GrantType.AUTHORIZATION_CODE.value());
	}

	public String getClientId() {
		return getProperty(OAUTH_CLIENT_ID);
	}

	public String getClientSecret() {
		return getProperty(OAUTH_CLIENT_SECRET);
	}

	public String getScope() {
		return getProperty(OAUTH_SCOPE);
	}

	public String getAccessTokenEndpoint() {
		return getProperty(OAUTH_ACCESS_TOKEN_URL);
	}
	
    public Map<String, String> getAccessTokenParameters() {
    	return getPropertyMap(OAUTH_ACCESS_TOKEN_PARAMS);
    }
    
    public JwtSignatureAlgorithm getJwtSignatureAlgorithm() {
        // A null algorithm is read as NONE, which AuthJwtClient treats as no signing.
        return ObjectUtil.defaultIfNull(_jwtParameters.getSignatureAlgorithm(), JwtSignatureAlgorithm.NONE);
    }

    public JwtSignatureKey getJwtSignatureKey() {
        return _jwtParameters.safeGetSignatureKey();
    }

    /*
     * Create an auth token credentials instance from an OAuth config element.
     */
	public static AuthTokenCredentials newCredentialsInstance(final OAuth2Config oAuth2Config) {
		
		// Only the JWT-bearer grant keeps the config's JWT parameters; any other grant type gets
		// fresh default parameters, and JWT settings on the config are ignored.
		final AuthTokenCredentials authTokenCredentials = isJwtBearer(oAuth2Config.getGrantType()) ? 
				new AuthTokenCredentials(oAuth2Config.getJwtParameters()) : new AuthTokenCredentials(); 
		
		authTokenCredentials.addProperty(OAUTH_ACCESS_TOKEN_URL, oAuth2Config.safeGetAccessTokenEndpoint().getUrl());
		authTokenCredentials.addProperty(OAUTH_CLIENT_ID, oAuth2Config.safeGetCredentials().getClientId());
		authTokenCredentials.addProperty(OAUTH_CLIENT_SECRET, oAuth2Config.safeGetCredentials().getClientSecret());
		authTokenCredentials.addProperty(OAUTH_GRANT_TYPE, oAuth2Config.getGrantType());
		authTokenCredentials.addProperty(OAUTH_SCOPE, oAuth2Config.getScope());
		
    	// Parameters with the same name overwrite each other, so the last one in iteration order
    	// wins.
    	for (final KeyValuePair param : oAuth2Config.safeGetAccessTokenParameters().getParameters()) {
			authTokenCredentials.getPropertyMap(OAUTH_ACCESS_TOKEN_PARAMS).put(param.getName(), param.getValue());
		}
    	return authTokenCredentials;
	}
	
	/**
	 * Exact string match; a null grant type is not JWT-bearer.
	 */
	private static boolean isJwtBearer(final String grantType) {
		return OAuth2GrantType.JWT_BEARER.value().equals(grantType);
	}

}
