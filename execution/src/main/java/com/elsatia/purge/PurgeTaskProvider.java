package com.elsatia.purge;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Logger;

/**
 * Supplies purge tasks to the container's purge run. Providers are found through
 * {@code META-INF/services/com.elsatia.purge.PurgeTaskProvider}.
 */
public interface PurgeTaskProvider
{
  /**
   * Returns the tasks of this provider.
   *
   * @param config the container configuration
   * @return the tasks to run
   * @throws Exception if the tasks cannot be created
   */
  PurgeTasks getPurgeTasks(ContainerConfig config) throws Exception;

  /**
   * Loads every registered provider. A provider that cannot be loaded is logged and skipped.
   *
   * @return the providers, in registration order
   */
  static List<PurgeTaskProvider> loadProviders()
  {
    Logger log = LogUtil.getLogger(PurgeTaskProvider.class);
    List<PurgeTaskProvider> providers = new ArrayList<PurgeTaskProvider>();
    Iterator<PurgeTaskProvider> it = ServiceLoader.load(PurgeTaskProvider.class, PurgeTaskProvider.class.getClassLoader()).iterator();
    while (true) {
      try {
        if (!it.hasNext()) {
          break;
        }
        providers.add(it.next());
      } catch (ServiceConfigurationError e) {
        LogUtil.warning(log, "Unable to load a purge task provider", e);
      }
    }
    return providers;
  }

  /**
   * The tasks of one provider, by scope. A list given as null is returned as an empty list.
   */
  class PurgeTasks
  {
    private final List<? extends AccountPurgeTask> _accountTasks;
    private final List<? extends AccountPurgeTask> _localAccountTasks;

    /**
     * @param containerTasks tasks run once per container (may be null)
     * @param accountTasks tasks run for each account (may be null)
     * @param containerLocalTasks tasks run once per container on its local storage (may be null)
     * @param localAccountTasks tasks run for each account on its local storage (may be null)
     */
    public PurgeTasks(List<?> containerTasks, List<? extends AccountPurgeTask> accountTasks,
                      List<?> containerLocalTasks, List<? extends AccountPurgeTask> localAccountTasks)
    {
      _accountTasks = accountTasks;
      _localAccountTasks = localAccountTasks;
    }

    /** @return the account tasks */
    public List<? extends AccountPurgeTask> getAccountTasks()
    {
      return _accountTasks != null ? _accountTasks : Collections.<AccountPurgeTask>emptyList();
    }

    /** @return the account local storage tasks */
    public List<? extends AccountPurgeTask> getLocalAccountTasks()
    {
      return _localAccountTasks != null ? _localAccountTasks : Collections.<AccountPurgeTask>emptyList();
    }
  }
}
