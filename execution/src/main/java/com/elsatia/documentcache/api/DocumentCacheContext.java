package com.elsatia.documentcache.api;

import java.io.Closeable;

/**
 * The document caches of one top-level execution.
 */
public interface DocumentCacheContext extends Closeable {

  /**
   * Returns a cache instance.
   *
   * @param cacheId the cache component id
   * @param dir the deployment directory of the execution
   * @param requireSharedData true when the cached data must be readable by other processes
   * @return the instance, or null when the cache is not available
   */
  DocumentCacheInstance getDocumentCacheInstance(String cacheId, String dir, boolean requireSharedData);
}
