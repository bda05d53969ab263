/*
 * Three cookie scopes; the default network context reports GLOBAL.
 */
package com.elsatia.execution;

public enum CookieScope {
    GLOBAL,
    IGNORED,
    CONNECTOR_SHAPE
}
