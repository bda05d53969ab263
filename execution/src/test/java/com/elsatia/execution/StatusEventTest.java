/*
 * Tests status events queued in the container's StatusEventManager. Each run queues a STARTED
 * event when it begins and a finishing event when it ends, with status, data counts, end date and
 * error. A nested child has its own pair of events that names its parent. A user event from
 * ExecutionUtil.addEvent carries the child's record id. Finishing events can arrive after the
 * response is returned, so drain polls until the expected number is there.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AtomEvent;
import com.elsatia.container.config.StatusEventManager;
import com.elsatia.model.event.StatusEvent;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class StatusEventTest {

  @Test
  void topLevelExecutionStartsAndFinishesItsEvent() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      StatusEventManager events = engine.config.getStatusEventManager();
      List<StatusEvent> running = new CopyOnWriteArrayList<>();
      engine.process("counted", task -> {
        // Draining inside the body catches only what was queued before it ran, which is the
        // STARTED event.
        running.addAll(events.drainEvents());
        // Counts set on the record show up in the finishing event.
        task.getRecord().setInboundDataCount(3);
        task.getRecord().setOutboundDataCount(2);
        task.getRecord().setErrorDataCount(1);
        // The thrown message becomes the event's "error" field, and the status and level become
        // ERROR.
        throw new IllegalStateException("broken");
      });
      engine.start();
      String id = engine.run("counted").getRecord().getId();

      assertEquals(1, running.size());
      ExecutionEvent started = (ExecutionEvent) running.get(0);
      assertEquals("process.execution", started.getCategory());
      assertEquals("STARTED", started.getStatus());
      assertEquals(id, started.getField("executionid"));
      List<StatusEvent> finished = drain(events, 1);
      ExecutionEvent event = (ExecutionEvent) finished.get(0);
      assertEquals("ERROR", event.getStatus());
      assertEquals(StatusEvent.Level.ERROR, event.getLevel());
      assertEquals(id, event.getField("executionid"));
      assertEquals(3, event.getInboundDataCount());
      assertEquals(2, event.getOutboundDataCount());
      assertEquals(1, event.getErrorDataCount());
      assertNotNull(event.getEndDate());
      assertEquals("broken", event.getField("error"));
    }
  }

  @Test
  void nestedExecutionHasItsOwnEventAndUserEventsCarryTheTrackedId() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      StatusEventManager events = engine.config.getStatusEventManager();
      engine.process("child", task -> ExecutionUtil.addEvent(StatusEvent.Level.WARNING, "note", "look"));
      engine.process("parent", task -> {
        // Clears the parent's own STARTED event, so four events follow: child started, user event,
        // child done, parent done.
        events.drainEvents();
        // "child-record" becomes the execution id carried by events from inside the child.
        engine.manager.createNestedExecution(task, "child", null, null, null, "child-record", null)
            .executeNestedSynchronous().get();
      });
      engine.start();
      engine.run("parent");

      List<StatusEvent> all = drain(events, 4);
      ExecutionEvent childStarted = (ExecutionEvent) all.get(0);
      assertEquals("child", childStarted.getName());
      assertEquals("parent", childStarted.getParentName());
      assertEquals("STARTED", childStarted.getStatus());
      AtomEvent user = (AtomEvent) all.get(1);
      assertEquals("atom.user.message", user.getCategory());
      assertEquals(StatusEvent.Level.WARNING, user.getLevel());
      assertEquals("child-record", user.getField("executionid"));
      // The user event's list message joins title and text as "note: look".
      assertEquals("note: look", user.formatListMessage());
      ExecutionEvent childDone = (ExecutionEvent) all.get(2);
      assertEquals("child", childDone.getName());
      assertEquals("COMPLETE", childDone.getStatus());
      ExecutionEvent parentDone = (ExecutionEvent) all.get(3);
      assertEquals("parent", parentDone.getName());
      assertNull(parentDone.getParentName());
      assertEquals("COMPLETE", parentDone.getStatus());
    }
  }

  /** The queued events once there are the given number: the tracker finishes after the response is handed out. */
  private static List<StatusEvent> drain(StatusEventManager events, int count) throws InterruptedException {
    List<StatusEvent> drained = new ArrayList<>(events.drainEvents());
    // Polls every 10 ms for up to ten seconds; the assert below shows the drained list if the
    // count is off.
    for (long end = System.currentTimeMillis() + 10000; drained.size() < count && System.currentTimeMillis() < end; ) {
      Thread.sleep(10);
      drained.addAll(events.drainEvents());
    }
    assertEquals(count, drained.size(), drained.toString());
    return drained;
  }
}
