package com.elsatia.util.management;

/**
 * A named service kept in a {@link ServiceRegistry}.
 */
public interface Service {
  /** Returns the name under which the service is registered. */
  String getName();

  /** Stops the service. */
  void stop();
}
