/*
 * Requests an OAuth 2.0 access token with the JWT-bearer grant: newInstance decides once whether
 * assertions are signed and loads the private signing key from a certificate component, and
 * requestAccessToken then sends the token request. Each request builds the form parameters,
 * creates a fresh assertion from the credentials' JWT parameters and posts it as a UTF-8 form body
 * to the configured endpoint. A successful response is parsed as JSON and returned. A failure
 * becomes an IOException whose message buildExceptionMessage takes from the OAuth error body when
 * it can, or from the HTTP status otherwise.
 */
package com.elsatia.execution;

import com.elsatia.component.CertificateFactory;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.model.certificate.CertificateModel;
import com.elsatia.model.certificate.CertificateModelUtil;
import com.elsatia.model.certificate.Type;
import com.elsatia.model.connector.JwtAssertionParameters;
import com.elsatia.model.connector.JwtSignatureAlgorithm;
import com.elsatia.model.connector.KeyValuePair;
import com.elsatia.model.platform.Component;
import com.elsatia.restlet.client.RequestUtil;
import com.elsatia.restlet.client.ResponseUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.TimeIntervalUnit;
import com.elsatia.util.URLUtil;
import com.elsatia.util.json.JSONUtil;
import com.fasterxml.jackson.databind.JsonNode;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;

class AuthJwtClient {

	private static final Logger LOG = LogUtil.getLogger(AuthJwtClient.class);

	// OAuth Token URL parameters
    private static final String KEY_GRANT_TYPE = "grant_type";
    private static final String KEY_ASSERTION = "assertion";
    private static final String KEY_SCOPE = "scope";

    // OAuth Error response fields
    private static final String FIELD_ERROR = "error";
    private static final String FIELD_ERROR_DESCRIPTION = "error_description";
    private static final String FIELD_ERROR_URI = "error_uri";

    /**
     * Sent as grant_type on every request to select the JWT-bearer flow; a custom access token
     * parameter of the same name would replace it.
     */
    private static final String VALUE_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";    
    
	/**
	 * The algorithm and key are fixed at construction; when the algorithm is NONE the key is null
	 * and is never read.
	 */
	private final AuthTokenCredentials _authTokenCredentials;
	private final SignatureAlgorithm _signatureAlgorithm;
	private final Key _key;
	
	/*
     * Default constructor for no JWT signing.
     */
    private AuthJwtClient(final AuthTokenCredentials authTokenCredentials) {
    	// Safe to pass a null key here because createAssertion only calls signWith when the
    	// algorithm is not NONE.
    	this(authTokenCredentials, SignatureAlgorithm.NONE, null);
    }
    
    /*
     * Constructor for JWT signing with the given algorithm and key.
     */
    private AuthJwtClient(final AuthTokenCredentials authTokenCredentials, final SignatureAlgorithm signatureAlgorithm, final Key key) {
    	_authTokenCredentials = authTokenCredentials;
    	_signatureAlgorithm = signatureAlgorithm;
    	_key = key;
    }

    /**
     * The assertion is rebuilt on each call, so its issued-at and expiration times follow the
     * moment of the request. Any status that isHttpSuccess rejects throws an IOException instead
     * of returning.
     */
    public JsonNode requestAccessToken() throws IOException {
        final Request request = new Request(Method.POST, _authTokenCredentials.getAccessTokenEndpoint(), buildRequest(generateAccessTokenParameters()));
		final Response response = RequestUtil.newClient().handle(request);
        if (!ResponseUtil.isHttpSuccess(response.getStatus().getCode(), false)) {
            throw new IOException(buildExceptionMessage(response));
        }
        return (JsonNode)ResponseUtil.parse(response, JSONUtil.JSON_PARSER);
    }
	
    /**
     * When an access token request fails with a bad request response carrying JSON error data, the error details
     * are included in the message; otherwise the status message is returned.
     */
    private static String buildExceptionMessage(final Response response) throws IOException {

        // Only a 400 response whose body has an application main type is parsed for OAuth error
        // fields; everything else, including a body that fails to parse (logged below), falls
        // through to the plain status message.
        if (Status.CLIENT_ERROR_BAD_REQUEST.equals(response.getStatus()) && // 400

            response.isEntityAvailable() && // response has body and ...

            MediaType.APPLICATION_JSON.getMainType().equals(response.getEntity().getMediaType().getMainType())) { // content-type is application/*

            try {
                final JsonNode node = (JsonNode)ResponseUtil.parse(response, JSONUtil.JSON_PARSER);
                
                final StringBuilder sb = new StringBuilder();
                // Example: {"error":"invalid_grant","error_description":"expired"} gives
                // "[invalid_grant] expired", and an error_uri adds " (uri)"; a body without error
                // still starts with "[]", because path returns a missing node whose text is empty.
                sb.append("[");
                sb.append(node.path(FIELD_ERROR).asText());
                sb.append("]");

                if (node.has(FIELD_ERROR_DESCRIPTION)) {
                	sb.append(" ");
                	sb.append(node.path(FIELD_ERROR_DESCRIPTION).asText());
                }

                if (node.has(FIELD_ERROR_URI)) {
                	sb.append(" (");
                	sb.append(node.path(FIELD_ERROR_URI).asText());
                	sb.append(")");
                }
                
                return sb.toString();
                
            } catch (IOException e) {
                LogUtil.severe(LOG, "Unable to parse response.", e);
            }
        }
        return ResponseUtil.getMessage(response.getStatus());
    }

    private static Representation buildRequest(final Map<String, String> parameters) {
        // The parameters come from a HashMap, so their order in the encoded body is not fixed.
        return new StringRepresentation(URLUtil.makeQueryString(parameters.entrySet()), MediaType.APPLICATION_WWW_FORM, null, CharacterSet.UTF_8);
    }

    /**
     * Returns a map containing the parameters for an access token request. The map will contain standard and custom 
     * parameters provided on the config.
     */
    private Map<String, String> generateAccessTokenParameters() {
        // Order matters: the custom access token parameters are put last, so an entry named
        // grant_type, assertion or scope overrides the standard value set above.
        final Map<String, String> params = new HashMap<>();
        params.put(KEY_GRANT_TYPE, VALUE_GRANT_TYPE);
        params.put(KEY_ASSERTION, createAssertion(_authTokenCredentials.getJwtParameters()));
        // the scope indicates what data the client is requesting access to.
        final String scope = _authTokenCredentials.getScope();
        if (StringUtil.isNotEmpty(scope)) {
            params.put(KEY_SCOPE, scope);
        }
        params.putAll(_authTokenCredentials.getAccessTokenParameters());
        return params;
    }

	/**
     * Build the JWT assertion for a request.
     */
    private String createAssertion(final JwtAssertionParameters jwtParameters) {
    	
    	// One timestamp serves both claims, so exp is always offset from iat by exactly the value
    	// TimeIntervalUnit.S derives from the configured expiration; an expiration of zero or less
    	// leaves exp out.
    	final long timestamp = System.currentTimeMillis();
    	final JwtBuilder builder = Jwts.builder()
    			.setIssuedAt(new Date(timestamp));
    	
    	// Do not set unused/empty claims
    	if (StringUtil.isNotEmpty(jwtParameters.getIssuer())) {
    		builder.setIssuer(jwtParameters.getIssuer());
    	}
    	if (StringUtil.isNotEmpty(jwtParameters.getSubject())) {
    		builder.setSubject(jwtParameters.getSubject());
    	}
    	if (StringUtil.isNotEmpty(jwtParameters.getAudience())) {
    		builder.setAudience(jwtParameters.getAudience());
    	}
    	if (jwtParameters.getExpiration() > 0) {
    		builder.setExpiration(new Date(timestamp + TimeIntervalUnit.S(jwtParameters.getExpiration())));
    	}    	
		// Claims with an empty name are skipped; values are passed to the builder unchanged.
		for (final KeyValuePair claim : jwtParameters.getExtendedClaims().getClaims()) {
			if (StringUtil.isNotEmpty(claim.getName())) {
				builder.claim(claim.getName(), claim.getValue());
			}
		}
		// sign the JWT (optionally)
		if (_signatureAlgorithm != SignatureAlgorithm.NONE) {
			builder.signWith(_signatureAlgorithm, _key);
		}
		return builder.compact();
    }
    
    /**
     * When signing is requested, the key's component must be a Component, and a null component
     * also fails the instanceof test. The algorithm is mapped by enum constant name, so a
     * JwtSignatureAlgorithm name without a matching jjwt SignatureAlgorithm makes valueOf throw
     * IllegalArgumentException.
     */
    public static AuthJwtClient newInstance(final AccountConfig accountConfig, final AuthTokenCredentials jwtCredentials) throws IOException {
            
        if (jwtCredentials.getJwtSignatureAlgorithm() != JwtSignatureAlgorithm.NONE) {
            // JWTs can only be signed with component certificates.  
            if (!(jwtCredentials.getJwtSignatureKey().getComponent() instanceof Component)) {
                throw new IllegalArgumentException("A certificate is required to sign the JWT.");
            }
            return new AuthJwtClient(jwtCredentials, SignatureAlgorithm.valueOf(jwtCredentials.getJwtSignatureAlgorithm().name()), loadKey(accountConfig, jwtCredentials.getJwtSignatureKey().getComponent()));
        }
        return new AuthJwtClient(jwtCredentials);
    }

    /**
     * Requires the component's XML data to be a PRIVATE CertificateModel. The key is read from the
     * first alias of the key store, with the decrypted password used both to open the store and to
     * recover the key. Key store failures are rethrown as IOException.
     */
    private static Key loadKey(final AccountConfig accountConfig, final Component component) throws IOException {

        if (!(component.getObject().getXmlData() instanceof CertificateModel)) {
            throw new IllegalArgumentException("Invalid component type '" + component.getType() + "'.");
        }
        // The guard skips building the message string when FINEST logging is off.
        if (LOG.isLoggable(Level.FINEST)) {
        	LOG.finest("Loading signature certificate for component: " + component.getId());
        }
        final CertificateModel certModel = (CertificateModel)component.getObject().getXmlData();
        if (certModel.getType() != Type.PRIVATE) {
            throw new IllegalArgumentException("A private certificate is required for signing.");
        }
        try {
            final String password = CertificateFactory.getDecryptedPasswordString(certModel, accountConfig);
            final KeyStore keyStore = CertificateModelUtil.loadPrivateKeyStore(certModel, password);
            return keyStore.getKey(keyStore.aliases().nextElement(), password.toCharArray());
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to load signing key.", e);
        }
    }
}
