package com.elsatia.connector.factory;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;

/**
 * Manages the connectors of a container. One instance per container, registered in its service registry.
 */
public final class ConnectorManager implements Service {

  /** The service name. */
  public static final String SERVICE_NAME = "ConnectorManager";

  private ConnectorManager() {
  }

  /**
   * Returns the connector manager of a container, creating it on first use.
   *
   * @param containerConfig the container
   * @return the manager
   */
  public static ConnectorManager getInstance(ContainerConfig containerConfig) {
    ServiceRegistry registry = containerConfig.getServiceRegistry();
    synchronized (registry) {
      Service service = registry.getService(SERVICE_NAME);
      if (service == null) {
        service = new ConnectorManager();
        registry.register(service);
      }
      return (ConnectorManager) service;
    }
  }

  public String getName() {
    return SERVICE_NAME;
  }

  public void stop() {
    // nothing to release
  }
}
