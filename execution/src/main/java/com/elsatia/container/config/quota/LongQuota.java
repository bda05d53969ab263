package com.elsatia.container.config.quota;

import com.elsatia.container.config.AccountConfig;

/**
 * A quota with a numeric limit.
 */
public class LongQuota implements Quota {
  private final long _limit;

  /**
   * Creates a quota with the given limit.
   */
  public LongQuota(long limit) {
    _limit = limit;
  }

  /**
   * Returns the limit.
   */
  public long getLimit() {
    return _limit;
  }

  /**
   * Returns the account's limit of the given quota type, or the default when the type is null or the
   * account has no such quota.
   */
  public static long getLimit(AccountConfig accountConfig, QuotaType type, long defaultValue) {
    if (type == null) {
      return defaultValue;
    }
    Quota quota = QuotaManager.getInstance(accountConfig.getContainerConfig()).getQuota(accountConfig, type);
    return quota instanceof LongQuota ? ((LongQuota) quota).getLimit() : defaultValue;
  }

  @Override
  public String toString() {
    return "LongQuota[" + _limit + "]";
  }
}
