/*
 * Exposes a named bundle of cookie scope, cookie handler and authenticator for network calls.
 */
package com.elsatia.execution;

import com.elsatia.connector.api.network.NetworkAuthenticator;

import java.net.CookieHandler;

public interface NetworkContext
{
    String getName();
    CookieScope getCookieScope();
    CookieHandler getCookieHandler();
    NetworkAuthenticator getAuthenticator();
}
