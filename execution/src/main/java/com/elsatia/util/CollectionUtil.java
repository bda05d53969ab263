package com.elsatia.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Null-safe collection helpers.
 */
public final class CollectionUtil {
  private CollectionUtil() {
  }

  /**
   * Accepts or rejects values.
   *
   * @param <T> the value type
   */
  public interface Filter<T> {
    /** Returns true when the value is accepted. */
    boolean accept(T t);
  }

  /** Returns true for a null or empty collection. */
  public static boolean isEmpty(Collection<?> c) {
    return c == null || c.isEmpty();
  }

  /** Returns true for a null or empty map. */
  public static boolean isEmpty(Map<?, ?> m) {
    return m == null || m.isEmpty();
  }

  /** Returns true for a null or empty array. */
  public static boolean isEmpty(Object[] a) {
    return a == null || a.length == 0;
  }

  /** Returns the element at the index, or null when the list is null or the index is out of range. */
  public static <T> T get(List<T> list, int i) {
    return list != null && i >= 0 && i < list.size() ? list.get(i) : null;
  }

  /** Returns the element at the index, or null when the array is null or the index is out of range. */
  public static <T> T get(T[] array, int i) {
    return array != null && i >= 0 && i < array.length ? array[i] : null;
  }

  /** Returns the array as a fixed-size list; a null array gives an empty list. */
  public static <T> List<T> asList(T[] array) {
    return array == null ? Collections.<T>emptyList() : Arrays.asList(array);
  }

  /**
   * Puts the value unless the key is present, and returns the value that is mapped afterwards.
   */
  public static <K, V> V putIfAbsent(ConcurrentMap<K, V> m, K k, V v) {
    V previous = m.putIfAbsent(k, v);
    return previous != null ? previous : v;
  }
}
