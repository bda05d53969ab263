package com.elsatia.purge;

/**
 * The cutoff times of one purge run, all in epoch milliseconds. Content last modified before a
 * cutoff is purged; content last modified between a purge cutoff and the compression time may be
 * compressed.
 */
public class PurgeLimits
{
  private final long _logsCutoffTime;
  private final long _dataCutoffTime;
  private final long _tempCutoffTime;
  private final long _compressionTime;

  /**
   * @param logsCutoffTime cutoff for execution history, errors and recovery records
   * @param dataCutoffTime cutoff for account data
   * @param tempCutoffTime cutoff for temporary and local data
   * @param compressionTime content older than this (and newer than its cutoff) may be compressed
   */
  public PurgeLimits(long logsCutoffTime, long dataCutoffTime, long tempCutoffTime, long compressionTime)
  {
    _logsCutoffTime = logsCutoffTime;
    _dataCutoffTime = dataCutoffTime;
    _tempCutoffTime = tempCutoffTime;
    _compressionTime = compressionTime;
  }

  /** @return the cutoff for execution history, errors and recovery records */
  public long getLogsCutoffTime()
  {
    return _logsCutoffTime;
  }

  /** @return the cutoff for account data */
  public long getDataCutoffTime()
  {
    return _dataCutoffTime;
  }

  /** @return the cutoff for temporary and local data */
  public long getTempCutoffTime()
  {
    return _tempCutoffTime;
  }

  /** @return the time before which content may be compressed */
  public long getCompressionTime()
  {
    return _compressionTime;
  }
}
