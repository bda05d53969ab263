package com.elsatia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map for a few entries: a hash map with a small initial capacity. Not thread-safe.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class SmallMap<K, V> extends HashMap<K, V> {
  private static final long serialVersionUID = 1L;

  private static final int INITIAL_CAPACITY = 4;

  /** Creates an empty map. */
  public SmallMap() {
    super(INITIAL_CAPACITY);
  }

  /** Creates an empty map. */
  public static <K, V> Map<K, V> create() {
    return new SmallMap<K, V>();
  }
}
