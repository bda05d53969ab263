package com.elsatia.container.config.quota;

/**
 * A limit an account must stay within.
 */
public interface Quota {
}
