package com.elsatia.purge;

import com.elsatia.container.config.AccountConfig;

/**
 * A purge task run once per account in each purge run.
 */
public interface AccountPurgeTask
{
  /**
   * Purges the account's expired content.
   *
   * @param limits the cutoff times of this run
   * @param accountConfig the account to purge
   * @param context details of this run
   */
  void purge(PurgeLimits limits, AccountConfig accountConfig, PurgeContext context);
}
