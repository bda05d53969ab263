package com.elsatia.container.config;

import com.elsatia.model.event.StatusEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the status events of a container. Current events (such as a running execution) are kept under a
 * key until removed; every added or updated event is also queued for the status consumer, which takes them
 * with {@link #drainEvents()} (the queue keeps the newest {@value #MAX_QUEUED} events).
 */
public class StatusEventManager {
  /** The most events the queue keeps. */
  public static final int MAX_QUEUED = 1000;

  private final Map<String, StatusEvent> _events = new ConcurrentHashMap<String, StatusEvent>();
  private final Deque<StatusEvent> _queue = new ArrayDeque<StatusEvent>();
  private final AtomicLong _nextKey = new AtomicLong();

  /**
   * Adds a current event and returns its key.
   */
  public String addEvent(StatusEvent event) {
    return addEvent(event, false);
  }

  /**
   * Adds an event and returns its key. A complete event is only queued, not kept as current.
   *
   * @param event the event
   * @param complete true when the event is final and will not be updated
   */
  public String addEvent(StatusEvent event, boolean complete) {
    if (event == null) {
      throw new IllegalArgumentException("event is null");
    }
    String key = "event-" + _nextKey.incrementAndGet();
    if (!complete) {
      _events.put(key, event);
    }
    enqueue(event);
    return key;
  }

  /**
   * Returns the current event of the key, or null for a null or unknown key.
   */
  public StatusEvent getEvent(String key) {
    return key == null ? null : _events.get(key);
  }

  /**
   * Replaces the current event of a key (when the key is known) and queues the new event.
   */
  public void updateEvent(String key, StatusEvent event) {
    if (key == null || event == null) {
      return;
    }
    if (_events.replace(key, event) != null) {
      enqueue(event);
    }
  }

  /**
   * Removes the current event of a key.
   */
  public void removeEvent(String key) {
    if (key != null) {
      _events.remove(key);
    }
  }

  /**
   * Takes the queued events, oldest first.
   */
  public List<StatusEvent> drainEvents() {
    synchronized (_queue) {
      List<StatusEvent> events = new ArrayList<StatusEvent>(_queue);
      _queue.clear();
      return events;
    }
  }

  private void enqueue(StatusEvent event) {
    synchronized (_queue) {
      if (_queue.size() >= MAX_QUEUED) {
        _queue.removeFirst();
      }
      _queue.addLast(event);
    }
  }
}
