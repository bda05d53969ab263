package com.elsatia.util.management;

import com.elsatia.util.LogUtil;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Keeps services by name. A service that implements a {@link ServiceMXBean} interface is also
 * registered with the platform MBean server as "com.elsatia:type=Service,name=&lt;name&gt;" (the
 * name quoted only if it must be), replacing an MBean of the same name.
 */
public class ServiceRegistry {
  private static final Logger LOG = LogUtil.getLogger(ServiceRegistry.class);

  private static final String DOMAIN = "com.elsatia";

  private final Map<String, Service> _services = new ConcurrentHashMap<String, Service>();

  /**
   * Creates a service for a context, and names the service it creates.
   */
  public interface Factory {
    /** Returns the name of the service that {@link #create(Object)} creates. */
    String getServiceName();

    /** Creates the service for the context (for example an account configuration). */
    Service create(Object context);
  }

  /** Creates an empty registry. */
  public ServiceRegistry() {
  }

  /**
   * Registers the service under its name, replacing any service of that name.
   */
  public void register(Service service) {
    _services.put(service.getName(), service);
    Class<?> mxbeanInterface = findMXBeanInterface(service.getClass());
    if (mxbeanInterface != null) {
      registerMBean(service, mxbeanInterface);
    }
  }

  /** Returns the service of the given name, or null. */
  public Service getService(String name) {
    return _services.get(name);
  }

  private static Class<?> findMXBeanInterface(Class<?> cls) {
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      for (Class<?> iface : c.getInterfaces()) {
        if (ServiceMXBean.class.isAssignableFrom(iface)) {
          return iface;
        }
      }
    }
    return null;
  }

  private static void registerMBean(Service service, Class<?> mxbeanInterface) {
    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName name = new ObjectName(DOMAIN + ":type=Service,name=" + toPropertyValue(service.getName()));
      if (server.isRegistered(name)) {
        server.unregisterMBean(name);
      }
      server.registerMBean(newMXBean(service, mxbeanInterface), name);
    } catch (JMException | RuntimeException e) {
      LogUtil.warning(LOG, "Unable to register the MBean of service " + service.getName(), e);
    }
  }

  /** Quotes the value only when it holds a character that an unquoted value may not. */
  private static String toPropertyValue(String value) {
    for (char c : value.toCharArray()) {
      if (",=:\"*?\n".indexOf(c) >= 0) {
        return ObjectName.quote(value);
      }
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private static <T> StandardMBean newMXBean(Object implementation, Class<?> mxbeanInterface) {
    return new StandardMBean((T) implementation, (Class<T>) mxbeanInterface, true);
  }
}
