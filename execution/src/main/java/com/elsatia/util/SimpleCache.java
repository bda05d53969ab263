package com.elsatia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded map that drops its least recently used entry when full. Not thread-safe.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class SimpleCache<K, V> extends LinkedHashMap<K, V> {
  private static final long serialVersionUID = 1L;

  private final int _maxSize;

  /** Creates a cache holding at most maxSize entries. */
  public SimpleCache(int maxSize) {
    super(16, 0.75f, true);
    _maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > _maxSize;
  }
}
