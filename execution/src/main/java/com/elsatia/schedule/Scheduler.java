package com.elsatia.schedule;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduler of a container: it runs the entries of its groups at the minutes of their schedule times,
 * on a daemon thread that ticks each minute while at least one group is scheduled.
 */
public class Scheduler {
  private static final Logger LOG = LogUtil.getLogger(Scheduler.class);
  private static final long MINUTE = 60000L;

  private static final Map<ContainerConfig, Scheduler> INSTANCES =
      Collections.synchronizedMap(new WeakHashMap<ContainerConfig, Scheduler>());

  private final Map<List<Object>, ScheduleGroup> _groups = new LinkedHashMap<List<Object>, ScheduleGroup>();
  private ScheduledExecutorService _ticker;

  private Scheduler() {
  }

  /**
   * Returns the scheduler of the container.
   */
  public static Scheduler getInstance(ContainerConfig config) {
    return INSTANCES.computeIfAbsent(config, c -> new Scheduler());
  }

  /**
   * Schedules a group, replacing a group of the same name and owner.
   */
  public synchronized void addScheduleGroup(ScheduleGroup group) {
    _groups.put(key(group.getName(), group.getOwner()), group);
    if (_ticker == null) {
      _ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Scheduler");
        t.setDaemon(true);
        return t;
      });
      long now = System.currentTimeMillis();
      _ticker.scheduleAtFixedRate(this::tick, MINUTE - now % MINUTE, MINUTE, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Removes the group of that name and owner; the ticking thread stops with the last group.
   */
  public synchronized void removeScheduleGroup(String name, Object owner) {
    _groups.remove(key(name, owner));
    if (_groups.isEmpty() && _ticker != null) {
      _ticker.shutdown();
      _ticker = null;
    }
  }

  /**
   * Runs, one after the other, the entries of the enabled groups that are due at the given time.
   * A failing entry is logged and does not stop the others.
   */
  public void runDue(long timeMillis) {
    List<ScheduleGroup> groups;
    synchronized (this) {
      groups = new ArrayList<ScheduleGroup>(_groups.values());
    }
    for (ScheduleGroup group : groups) {
      if (!group.isEnabled()) {
        continue;
      }
      for (ScheduleEntry entry : group.getEntries()) {
        if (entry.getTime().isDue(timeMillis)) {
          try {
            entry.getTask().run();
          } catch (Throwable t) {
            LOG.log(Level.WARNING, "Scheduled task of " + group + " failed", t);
          }
        }
      }
    }
  }

  /**
   * Runs the entries of the minute the tick belongs to.
   */
  private void tick() {
    long minute = Math.round((double) System.currentTimeMillis() / MINUTE);
    runDue(minute * MINUTE);
  }

  private static List<Object> key(String name, Object owner) {
    return Arrays.asList(name, owner);
  }
}
