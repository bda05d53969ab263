/*
 * Covers three ways a running execution is stopped. They are a cancel by execution id, the
 * maintenance job cancelling one past the maximum execution time, and an account-wide cancel plus
 * purge for a process that ignores interrupts. A latch makes each test wait until the body is
 * running before it cancels. The outcome is read from the future returned by submit.
 */
package com.elsatia.execution;

import com.elsatia.schedule.Scheduler;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionCancelTest {

  /** A process that waits until interrupted, then reports its cancellation as a process engine does. */
  private static TestEngine.ProcessBody waitForCancel(CountDownLatch started) {
    return task -> {
      started.countDown();
      try {
        // Waits on a latch nobody counts down, so only an interrupt ends the wait early. The
        // 10-second bound keeps a failed cancel from hanging the test.
        new CountDownLatch(1).await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Records the cancellation before rethrowing, so the response's CancellationException
        // carries the reason.
        task.setCancellationReason();
        throw e;
      }
    };
  }

  @Test
  void cancelExecutionEndsARunningExecutionWithTheReason() throws Exception {
    CountDownLatch started = new CountDownLatch(1);
    try (TestEngine engine = new TestEngine()) {
      engine.process("wait", waitForCancel(started));
      engine.start();
      ExecutionTaskConfig config = engine.taskConfig("wait");
      Future<ExecutionResponse> future = engine.manager.submit(config, true);
      assertTrue(started.await(10, TimeUnit.SECONDS));
      // cancelExecution reports true for this running execution, and the reason becomes the
      // exception message.
      assertTrue(engine.manager.cancelExecution(config.getExecutionId(), "operator stop"));
      Throwable thrown = future.get(10, TimeUnit.SECONDS).getThrown();
      assertInstanceOf(CancellationException.class, thrown);
      assertEquals("operator stop", thrown.getMessage());
    }
  }

  @Test
  void maintenanceCancelsAnExecutionRunningPastMaxExecutionTime() throws Exception {
    CountDownLatch started = new CountDownLatch(1);
    // The limit is 1, and the 5 ms sleep below puts the running time past it before maintenance
    // runs.
    try (TestEngine engine = new TestEngine("com.elsatia.container.maxExecutionTime", "1")) {
      engine.process("wait", waitForCancel(started));
      engine.start();
      Future<ExecutionResponse> future = engine.manager.submit(engine.taskConfig("wait"), true);
      assertTrue(started.await(10, TimeUnit.SECONDS));
      Thread.sleep(5);
      // The jobs due at minute 27 of the current hour include the check that cancels over-long
      // executions.
      Scheduler.getInstance(engine.config).runDue(ExecutionManagerLifecycleTest.atMinute(27));
      assertEquals(ExecutionTask.EXCEEDED_TIME_MSG, future.get(10, TimeUnit.SECONDS).getThrown().getMessage());
    }
  }

  @Test
  void accountCancelAndPurgeAbandonAnExecutionThatKeepsRunning() throws Exception {
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    try (TestEngine engine = new TestEngine()) {
      engine.process("stubborn", task -> {
        started.countDown();
        // The body swallows interrupts and loops up to 100 times 100 ms, so a cancel cannot stop
        // it; only the release latch ends it early.
        for (int i = 0; i < 100 && release.getCount() > 0; i++) {
          try {
            release.await(100, TimeUnit.MILLISECONDS);
          } catch (InterruptedException ignored) {
            // keeps running
          }
        }
      });
      engine.start();
      Future<ExecutionResponse> future = engine.manager.submit(engine.taskConfig("stubborn"), true);
      assertTrue(started.await(10, TimeUnit.SECONDS));
      engine.manager.cancelExecutions(TestEngine.ACCOUNT, "account suspended");
      // Cancelling alone leaves the execution counted as local work, because its thread keeps
      // running.
      assertFalse(engine.manager.isLocalIdle());

      // The purge drops cancelled executions from the local set while their threads still run. The
      // factory records a failure with the abandon message and the reason.
      engine.manager.purgeLocalCancelledExecutions();
      assertTrue(engine.manager.isLocalIdle());
      assertEquals(ExecutionTask.ABANDON_CANCEL_MSG + ": account suspended",
          engine.factory.failed.get(0).getThrown().getMessage());
      // Releasing the body lets its thread finish before the engine closes.
      release.countDown();
      future.get(10, TimeUnit.SECONDS);
    }
  }
}
