/*
 * Builds AuthTokenCredentials by filling one private OAuth2Config that build converts through
 * AuthTokenCredentials.newCredentialsInstance. The nested builders attach their own model object
 * to that config when they are created, so values set on them later still reach it. Each setter
 * has a fluent with- counterpart that returns the same builder. Calling
 * newOAuth2CredentialsBuilder or newJwtAssertionParametersBuilder again attaches a new empty
 * object, which drops what the earlier nested builder set.
 */
package com.elsatia.execution;

import com.elsatia.component.ComponentFactory;
import com.elsatia.connector.ConnectorContext;
import com.elsatia.model.connector.JwtAssertionParameters;
import com.elsatia.model.connector.JwtExtendedClaims;
import com.elsatia.model.connector.JwtIdGeneratorMethod;
import com.elsatia.model.connector.JwtSignatureAlgorithm;
import com.elsatia.model.connector.JwtSignatureKey;
import com.elsatia.model.connector.KeyValuePair;
import com.elsatia.model.connector.OAuth2Config;
import com.elsatia.model.connector.OAuth2Credentials;
import com.elsatia.model.connector.OAuth2Endpoint;
import com.elsatia.model.connector.OAuth2RequestParameters;
import com.elsatia.model.platform.Component;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A builder of {@link AuthTokenCredentials}.
 */
public class AuthTokenCredentialsBuilder {

    /**
     * Shared by every setter and nested builder; build reads it on each call, so later changes
     * affect later builds.
     */
    private final OAuth2Config _oAuth2Config = new OAuth2Config();

    public void setGrantType(final String grantType) {
        _oAuth2Config.setGrantType(grantType);
    }

    public AuthTokenCredentialsBuilder withGrantType(final String grantType) {
        setGrantType(grantType);
        return this;
    }

    public void setScope(final String scope) {
        _oAuth2Config.setScope(scope);
    }

    public AuthTokenCredentialsBuilder withScope(final String scope) {
        setScope(scope);
        return this;
    }

    public void setAccessTokenEndpoint(final String accessTokenEndpoint) {
        // Each call replaces the whole endpoint object rather than changing its URL.
        _oAuth2Config.setAccessTokenEndpoint(new OAuth2Endpoint().withUrl(accessTokenEndpoint));
    }

    public AuthTokenCredentialsBuilder withAccessTokenEndpoint(final String accessTokenEndpoint) {
        setAccessTokenEndpoint(accessTokenEndpoint);
        return this;
    }

    public void setAccessTokenParameters(final Map<String, String> accessTokenParameters) {
        // Replaces the full set of access token parameters instead of merging with earlier ones.
        _oAuth2Config.setAccessTokenParameters(new OAuth2RequestParameters().withParameters(toKeyValuePairs(accessTokenParameters)));
    }

    public AuthTokenCredentialsBuilder withAccessTokenParameters(final Map<String, String> accessTokenParameters) {
        setAccessTokenParameters(accessTokenParameters);
        return this;
    }

    public OAuth2CredentialsBuilder newOAuth2CredentialsBuilder() {
        return new OAuth2CredentialsBuilder(_oAuth2Config);
    }

    public JwtAssertionParametersBuilder newJwtAssertionParametersBuilder() {
        return new JwtAssertionParametersBuilder(_oAuth2Config);
    }

    /**
     * Returns a newly created {@link AuthTokenCredentials} instance.
     *
     * @return a newly created {@link AuthTokenCredentials} instance
     */
    public AuthTokenCredentials build() {
        // JWT parameters set through newJwtAssertionParametersBuilder are only carried over when
        // the grant type equals the JWT-bearer value.
        return AuthTokenCredentials.newCredentialsInstance(_oAuth2Config);
    }

    /**
     * Map entries go into a HashSet, so their original order is not kept; the map's unique keys
     * give one pair per name.
     */
    private static Collection<KeyValuePair> toKeyValuePairs(final Map<String, String> parameters) {
        final Set<KeyValuePair> keyValuePairs = new HashSet<>();
        for (final Map.Entry<String, String> parameter : parameters.entrySet()) {
            keyValuePairs.add(new KeyValuePair().withName(parameter.getKey()).withValue(parameter.getValue()));
        }
        return keyValuePairs;
    }

    /**
     * A builder for {@link OAuth2Credentials}.
     */
    public static class OAuth2CredentialsBuilder {

        private final OAuth2Credentials _credentials = new OAuth2Credentials();

        private OAuth2CredentialsBuilder(final OAuth2Config oAuth2Config) {
            // Attaching the object here, not at build time, is what lets later setter calls reach
            // the config.
            oAuth2Config.setCredentials(_credentials);
        }

        public void setClientId(final String clientId) {
            _credentials.setClientId(clientId);
        }

        public OAuth2CredentialsBuilder withClientId(final String clientId) {
            setClientId(clientId);
            return this;
        }

        public void setClientSecret(final String clientSecret) {
            _credentials.setClientSecret(clientSecret);
        }

        public OAuth2CredentialsBuilder withClientSecret(final String clientSecret) {
            setClientSecret(clientSecret);
            return this;
        }

        public void setAccessTokenKey(final String accessTokenKey) {
            _credentials.setAccessTokenKey(accessTokenKey);
        }

        public OAuth2CredentialsBuilder withAccessTokenKey(final String accessTokenKey) {
            setAccessTokenKey(accessTokenKey);
            return this;
        }

        public void setAccessToken(final String accessToken) {
            _credentials.setAccessToken(accessToken);
        }

        public OAuth2CredentialsBuilder withAccessToken(final String accessToken) {
            setAccessToken(accessToken);
            return this;
        }

        public void setUsername(final String username) {
            _credentials.setUsername(username);
        }

        public OAuth2CredentialsBuilder withUsername(final String username) {
            setUsername(username);
            return this;
        }

        public void setPassword(final String password) {
            _credentials.setPassword(password);
        }

        public OAuth2CredentialsBuilder withPassword(final String password) {
            setPassword(password);
            return this;
        }
    }

    /**
     * A builder for {@link JwtAssertionParameters}.
     */
    public static class JwtAssertionParametersBuilder {

        private final JwtAssertionParameters _jwtParameters = new JwtAssertionParameters();

        private JwtAssertionParametersBuilder(final OAuth2Config oAuth2Config) {
            // Attached at creation for the same reason as in OAuth2CredentialsBuilder.
            oAuth2Config.setJwtParameters(_jwtParameters);
        }

        public void setSignatureAlgorithm(final String signatureAlgorithm) {
            _jwtParameters.setSignatureAlgorithm(JwtSignatureAlgorithm.fromValue(signatureAlgorithm));
        }

        public JwtAssertionParametersBuilder withSignatureAlgorithm(final String signatureAlgorithm) {
            setSignatureAlgorithm(signatureAlgorithm);
            return this;
        }

        public void setIssuer(final String issuer) {
            _jwtParameters.setIssuer(issuer);
        }

        public JwtAssertionParametersBuilder withIssuer(final String issuer) {
            setIssuer(issuer);
            return this;
        }

        public void setSubject(final String subject) {
            _jwtParameters.setSubject(subject);
        }

        public JwtAssertionParametersBuilder withSubject(final String subject) {
            setSubject(subject);
            return this;
        }

        public void setAudience(final String audience) {
            _jwtParameters.setAudience(audience);
        }

        public JwtAssertionParametersBuilder withAudience(final String audience) {
            setAudience(audience);
            return this;
        }

        /**
         * AuthJwtClient adds an exp claim only when this value is greater than zero.
         */
        public void setExpiration(final long expiration) {
            _jwtParameters.withExpiration(expiration);
        }

        public JwtAssertionParametersBuilder withExpiration(final long expiration) {
            setExpiration(expiration);
            return this;
        }

        public void setExtendedClaims(final Map<String, String> extendedClaims) {
            // Replaces any earlier claims; entries with an empty name are later skipped when the
            // assertion is built.
            _jwtParameters.withExtendedClaims(new JwtExtendedClaims().withClaims(toKeyValuePairs(extendedClaims)));
        }

        public JwtAssertionParametersBuilder withExtendedClaims(final Map<String, String> extendedClaims) {
            setExtendedClaims(extendedClaims);
            return this;
        }

        /**
         * Sets the signature key.
         *
         * @param connectorContext the connector context, must not be {@code null}
         * @param componentId      the component id, must not be {@code null}
         */
        public void setSignatureKey(final ConnectorContext connectorContext, final String componentId) {
            // The component is looked up right away through the context's account config and
            // directory, and stored with its id. AuthJwtClient.newInstance rejects signing when
            // that lookup does not yield a Component.
            final JwtSignatureKey signatureKey = new JwtSignatureKey().withComponentId(componentId);
            signatureKey.setComponent(ComponentFactory.getInstance(connectorContext.getAccountConfig()).getComponent(componentId, connectorContext.getDirectory()));
            _jwtParameters.setSignatureKey(signatureKey);
        }

        /**
         * Sets the signature key.
         *
         * @param connectorContext the connector context, must not be {@code null}
         * @param componentId      the component id, must not be {@code null}
         */
        public JwtAssertionParametersBuilder withSignatureKey(final ConnectorContext connectorContext, final String componentId) {
            setSignatureKey(connectorContext, componentId);
            return this;
        }

        public void setSignatureKey(final Component component) {
            // The id is taken from the component itself, so the id and the component always agree.
            _jwtParameters.setSignatureKey(new JwtSignatureKey().withComponentId(component.getId()).withComponent(component));
        }

        public JwtAssertionParametersBuilder withSignatureKey(final Component component) {
            setSignatureKey(component);
            return this;
        }

        public void setIdGeneratorMethod(final String idGeneratorMethod) {
            _jwtParameters.setIdGeneratorMethod(JwtIdGeneratorMethod.fromValue(idGeneratorMethod));
        }

        public JwtAssertionParametersBuilder withIdGeneratorMethod(final String idGeneratorMethod) {
            setIdGeneratorMethod(idGeneratorMethod);
            return this;
        }
    }
}
