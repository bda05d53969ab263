package com.elsatia.schedule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named set of scheduled entries, optionally owned (for example by an account).
 */
public class ScheduleGroup {
  private final String _name;
  private final Object _owner;
  private final boolean _enabled;
  private final List<ScheduleEntry> _entries = new CopyOnWriteArrayList<ScheduleEntry>();

  /**
   * Creates a group.
   *
   * @param name the group name
   * @param owner the owner, or null for a container group
   * @param enabled false to keep the group without running it
   */
  public ScheduleGroup(String name, Object owner, boolean enabled) {
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    _name = name;
    _owner = owner;
    _enabled = enabled;
  }

  /**
   * Adds an entry.
   *
   * @return this
   */
  public ScheduleGroup addEntry(ScheduleEntry entry) {
    _entries.add(entry);
    return this;
  }

  /**
   * Returns the group name.
   */
  public String getName() {
    return _name;
  }

  /**
   * Returns the owner, or null.
   */
  public Object getOwner() {
    return _owner;
  }

  boolean isEnabled() {
    return _enabled;
  }

  List<ScheduleEntry> getEntries() {
    return _entries;
  }

  @Override
  public String toString() {
    return "ScheduleGroup[" + _name + (_owner != null ? ", " + _owner : "") + "]";
  }
}
