package com.elsatia.documentcache.api;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.management.Service;

/**
 * The container service indexing document caches. A container supports document caches when such a
 * service is registered in its service registry under {@link #SERVICE_NAME}.
 */
public interface CacheIndexService extends Service {

  /** The name the service is registered under. */
  String SERVICE_NAME = "CacheIndexService";

  /**
   * Creates the cache context of a top-level execution; the execution closes it.
   *
   * @param accountConfig the account
   * @param topLevelExecutionId the id of the top-level execution
   * @return the context
   */
  DocumentCacheContext init(AccountConfig accountConfig, String topLevelExecutionId);

  /**
   * Finds the service of a container.
   */
  final class Lookup {

    private Lookup() {
    }

    /**
     * @param containerConfig the container
     * @return the registered service, or null when the container has no document cache
     */
    public static CacheIndexService getInstance(ContainerConfig containerConfig) {
      Service service = containerConfig.getServiceRegistry().getService(SERVICE_NAME);
      return service instanceof CacheIndexService ? (CacheIndexService) service : null;
    }
  }
}
