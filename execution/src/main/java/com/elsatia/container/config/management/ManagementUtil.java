package com.elsatia.container.config.management;

import java.lang.management.ManagementPermission;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers of the management (JMX) operations.
 */
public final class ManagementUtil {
  private static final ManagementPermission CONTROL = new ManagementPermission("control");

  private ManagementUtil() {
  }

  /**
   * Checks that the caller may control the container (management permission "control"). Without a
   * security manager every caller may; container threads hold every permission.
   *
   * @throws SecurityException if the caller lacks the permission
   */
  @SuppressWarnings("removal")
  public static void checkControlPermission() {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(CONTROL);
    }
  }

  /**
   * Returns a list that keeps only the {@code n} first elements in the given order.
   */
  public static <T> List<T> createTopNList(Comparator<? super T> order, int n) {
    return new TopNList<T>(order, n);
  }

  /**
   * A sorted list keeping its n first elements.
   */
  private static final class TopNList<T> extends AbstractList<T> {
    private final Comparator<? super T> _order;
    private final int _max;
    private final List<T> _items = new ArrayList<T>();

    TopNList(Comparator<? super T> order, int max) {
      _order = order;
      _max = Math.max(0, max);
    }

    @Override
    public boolean add(T item) {
      return addAll(Collections.singletonList(item));
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
      _items.addAll(items);
      _items.sort(_order);
      while (_items.size() > _max) {
        _items.remove(_items.size() - 1);
      }
      modCount++;
      return !items.isEmpty();
    }

    @Override
    public T get(int index) {
      return _items.get(index);
    }

    @Override
    public T remove(int index) {
      modCount++;
      return _items.remove(index);
    }

    @Override
    public int size() {
      return _items.size();
    }
  }
}
