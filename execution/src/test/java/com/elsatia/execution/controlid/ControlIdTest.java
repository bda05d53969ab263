/*
 * Tests the control id store. One test runs inside an execution and checks that adding, removing
 * and looking up values work and that the values persist when the store is read again through a
 * new file service. Others cover trimming to a window size plus a buffer of one, reset(time) and
 * clear(), and a name whose characters cannot appear in a path. Only the first test starts the
 * manager; the rest work directly against the account of a fresh TestEngine.
 */
package com.elsatia.execution.controlid;

import com.elsatia.execution.ExecutionRecord;
import com.elsatia.execution.ExecutionResponse;
import com.elsatia.execution.TestEngine;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ControlIdTest {

  @Test
  void aProcessTracksValuesThatOutliveItsControlId() throws Throwable {
    try (TestEngine engine = new TestEngine()) {
      engine.process("p", task -> {
        // Inside the process body the store is looked up through the task's account.
        ControlId ids = ControlIdService.Lookup.getInstance(task.getAccountConfig()).getControlId("orders");
        assertTrue(ids.addValueIfNotPresent("a"));
        assertFalse(ids.addValueIfNotPresent("a"));
        ids.addValueIfNotPresent("b");
        assertTrue(ids.removeValue("a"));
        assertFalse(ids.containsValue("a"));
        // After close() a new service instance below still sees "b", so the values outlive this
        // handle.
        ids.close();
      });
      engine.start();
      ExecutionResponse response = engine.run("p");
      // Assertion errors in the body are caught by the engine and kept in the response, so
      // rethrowing them makes this test fail on them.
      if (response.getThrown() != null) {
        throw response.getThrown();
      }
      assertEquals(ExecutionRecord.Status.COMPLETE, response.getStatus());

      ControlId again = new FileControlIdService(engine.account).getControlId("orders");
      assertTrue(again.containsValue("b"));
      // "a" was removed and only "b" is left, so the count is one.
      assertEquals(1, again.getCount());
    }
  }

  @Test
  void rowsBeyondTheWindowAndItsBufferAreTrimmedOldestFirst() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      ControlId ids = ControlIdService.Lookup.getInstance(engine.account).getControlId("window");
      // Returns true because the size differs from the one the new id had.
      assertTrue(ids.setWindowSizeIfChanged(10));
      // Adds v0 through v10, which is eleven values.
      for (int i = 0; i < 11; i++) {
        ids.addValueIfNotPresent("v" + i);
      }
      assertEquals(11, ids.getCount()); // window 10 plus a buffer of 1
      ids.addValueIfNotPresent("v11");
      assertEquals(10, ids.getCount()); // cut back to the window: v0 and v1 go
      assertFalse(ids.containsValue("v1"));
    }
  }

  @Test
  void resetDropsRowsOlderThanTheTimeAndClearDropsAll() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      ControlId ids = ControlIdService.Lookup.getInstance(engine.account).getControlId("reset");
      ids.addValueIfNotPresent("old");
      // The sleeps put "old" strictly before the cut-off time and "new" strictly after it, even
      // with a millisecond clock.
      Thread.sleep(5);
      long time = System.currentTimeMillis();
      Thread.sleep(5);
      ids.addValueIfNotPresent("new");
      ids.reset(time);
      assertEquals(1, ids.getCount());
      assertTrue(ids.containsValue("new"));
      ids.clear();
      assertFalse(ids.containsValue("new"));
    }
  }

  @Test
  void aNameWithUnsafeCharactersGetsItsOwnDirectory() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      FileControlIdService service = new FileControlIdService(engine.account);
      ControlId ids = service.getControlId("a/b:c");
      assertTrue(ids.addValueIfNotPresent("x"));
      // The service lists exactly one id, and it is the name that id reports.
      assertEquals(List.of(ids.getName()), service.getAllControlIds(engine.config));
    }
  }
}
