package com.elsatia.connector.api.network;

import java.net.Authenticator;

/**
 * Supplies credentials for network connections made under a network context.
 */
public abstract class NetworkAuthenticator extends Authenticator {
}
