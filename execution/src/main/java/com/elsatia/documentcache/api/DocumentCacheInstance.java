package com.elsatia.documentcache.api;

import java.io.Closeable;

/**
 * One document cache used by an execution; the execution closes it.
 */
public interface DocumentCacheInstance extends Closeable {
}
