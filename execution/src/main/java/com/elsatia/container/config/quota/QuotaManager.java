package com.elsatia.container.config.quota;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.LogUtil;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

/**
 * Gives the quotas of the accounts of a container. A quota is container property
 * {@code com.elsatia.account.<accountId>.quota.<TYPE>} (a number).
 */
public class QuotaManager {
  private static final Logger LOG = LogUtil.getLogger(QuotaManager.class);

  private static final Map<ContainerConfig, QuotaManager> INSTANCES =
      Collections.synchronizedMap(new WeakHashMap<ContainerConfig, QuotaManager>());

  private QuotaManager() {
  }

  /**
   * Returns the quota manager of the container.
   */
  public static QuotaManager getInstance(ContainerConfig config) {
    return INSTANCES.computeIfAbsent(config, c -> new QuotaManager());
  }

  /**
   * Returns the account's quota of the given type, or null when none is set.
   */
  public Quota getQuota(AccountConfig accountConfig, QuotaType type) {
    if (type == null) {
      return null;
    }
    String key = "com.elsatia.account." + accountConfig.getAccountId() + ".quota." + type.name();
    String value = accountConfig.getContainerConfig().getContainerProperty(key);
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    try {
      return new LongQuota(Long.parseLong(value.trim()));
    } catch (NumberFormatException e) {
      LOG.warning("Invalid quota " + key + ": " + value);
      return null;
    }
  }
}
