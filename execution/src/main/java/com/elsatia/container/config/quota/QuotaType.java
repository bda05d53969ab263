package com.elsatia.container.config.quota;

/**
 * The kinds of account quotas; a null type means no quota.
 */
public enum QuotaType {
  /** Bytes of input documents of a service execution. */
  SOA_INPUT_SIZE,
  /** Bytes of working documents kept in memory by a service execution. */
  SOA_WORKING_OVERFLOW_SIZE,
  /** Bytes of output documents kept in memory by a service execution. */
  SOA_OUTPUT_OVERFLOW_SIZE
}
