package com.elsatia.util.management;

import com.elsatia.container.config.ContainerStatus;

/**
 * The management interface common to the services exposed through JMX.
 */
public interface ServiceMXBean {
  /** Returns the service name. */
  String getName();

  /** Returns the service status. */
  ContainerStatus getStatus();
}
