package com.elsatia.store.impl;

import com.elsatia.container.config.quota.LongQuota;
import com.elsatia.container.config.quota.Quota;
import com.elsatia.store.Limiter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Limits the total bytes written through it to the limit of a {@link LongQuota}.
 */
public class QuotaByteCountLimiter implements Limiter
{
  private final long _limit;
  private final AtomicLong _byteCount = new AtomicLong();

  /**
   * @param quota the quota, a {@link LongQuota} whose limit is in bytes
   */
  public QuotaByteCountLimiter(Quota quota)
  {
    _limit = ((LongQuota) quota).getLimit();
  }

  /**
   * @throws IOException once the bytes counted so far exceed the limit
   */
  @Override
  public void addBytes(long count) throws IOException
  {
    long total = _byteCount.addAndGet(count);
    if (total > _limit) {
      throw new IOException("Data limit of " + _limit + " bytes exceeded (" + total + " bytes)");
    }
  }
}
