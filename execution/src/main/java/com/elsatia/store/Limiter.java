package com.elsatia.store;

import java.io.IOException;

/**
 * Limits the data written to write stores. One limiter may serve several stores, so
 * implementations are thread-safe.
 */
public interface Limiter
{
  /**
   * Accounts for more written bytes.
   *
   * @param count the number of bytes just written
   * @throws IOException if the limit is now exceeded; the write in progress fails
   */
  void addBytes(long count) throws IOException;
}
