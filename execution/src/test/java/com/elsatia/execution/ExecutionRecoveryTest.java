/*
 * Tests recovery of executions left current by a container process that stopped. A ".cur" file in
 * the current directory, or the live current entry of another engine on the same directory, is
 * treated at start as a crashed run. Start reports it to the factory as ABORTED_RECOVERING and
 * turns it into a recovery entry. A maintenance run from the scheduler then hands it to the
 * factory's recovery hook and moves it to the error entries.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.PersistenceHoldability;
import com.elsatia.schedule.Scheduler;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionRecoveryTest {

  @Test
  void crashedExecutionIsRecoveredAtStartAndHandedToTheFactoryByMaintenance() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      engine.process("p", task -> { });
      // The id is built the way the manager builds it, so the file "<id>.p.cur" looks like the
      // current entry of a real run of process "p".
      String id = ExecutionManager.createExecutionId(engine.account, System.currentTimeMillis());
      assertTrue(new File(ExecutionManager.getCurrentDirectory(engine.account), id + ".p.cur").createNewFile());

      // No execution is running for the file, so start reports it as failed while recovering and
      // replaces the current entry with a recovery entry.
      engine.start();
      assertEquals(ExecutionRecord.Status.ABORTED_RECOVERING, engine.factory.failed.get(0).getStatus());
      assertEquals(id, engine.factory.failed.get(0).getRecord().getId());
      assertTrue(ExecutionEntry.getCurrentEntries(engine.account, null).isEmpty());
      assertEquals(id, ExecutionEntry.getRecoveryEntries(engine.account, null).get(0).getExecutionId());

      // Running the jobs due at minute 42 triggers the maintenance that finishes the recovery.
      Scheduler.getInstance(engine.config).runDue(ExecutionManagerLifecycleTest.atMinute(42));
      assertEquals(id, engine.factory.recovered.get(0).getRecord().getId());
      assertTrue(ExecutionEntry.getRecoveryEntries(engine.account, null).isEmpty());
      assertEquals(id, ExecutionEntry.getErrorEntries(engine.account, null).get(0).getExecutionId());
    }
  }

  @Test
  void purgeImmediatelyRunIsRecoveredWithItsHoldability() throws Exception {
    CountDownLatch started = new CountDownLatch(1);
    // With purgeImmediately set, runs of this engine get IMMEDIATE_PURGE holdability, and it is
    // recorded in their current entry.
    try (TestEngine first = new TestEngine("com.elsatia.container.purgeImmediately", "true")) {
      first.process("p", task -> {
        started.countDown();
        // This latch is never counted down, so the body blocks for ten seconds and its current
        // entry stays on disk while the second engine starts.
        new CountDownLatch(1).await(10, TimeUnit.SECONDS);
      });
      first.start().submit(first.taskConfig("p"));
      assertTrue(started.await(10, TimeUnit.SECONDS));
      assertEquals(PersistenceHoldability.IMMEDIATE_PURGE,
          ExecutionEntry.getCurrentEntries(first.account, null).get(0).getHoldability());

      // a new container process on the directory finds the current entry as a crashed run's
      AtomicReference<PersistenceHoldability> holdability = new AtomicReference<>();
      // A second engine on the same container directory, opened while the first run is still
      // current.
      try (TestEngine engine = new TestEngine(first.containerDir)) {
        // Captures the holdability of the task handed to the recovery hook, so the test can check
        // that it came from the stored entry.
        TestEngine.TestFactory factory = engine.new TestFactory() {
          @Override
          public void recoverAbortedExecutionDocuments(ExecutionTaskConfig task, AccountConfig accountConfig,
                                                       ExecutionResponse response) {
            holdability.set(task.getPersistenceHoldability());
          }
        };
        // Replaces the manager before start, so that maintenance calls the capturing factory.
        engine.manager = new ExecutionManager(engine.config, factory).registerInstance();
        engine.manager.start(true);
        // Maintenance due at minute 57 passes the recovered run to the factory.
        Scheduler.getInstance(engine.config).runDue(ExecutionManagerLifecycleTest.atMinute(57));
        assertEquals(PersistenceHoldability.IMMEDIATE_PURGE, holdability.get());
      }
    }
  }
}
