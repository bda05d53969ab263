/*
 * Tests how the manager admits executions when only one may run and one may wait, with both limits
 * set through container properties. Each engine has a "block" process that holds its thread on a
 * latch and an "ok" process that returns at once. A blocked submission fills the running slot, the
 * next one waits in the queue, and further ones meet the limits. The limits are then raised at
 * runtime, or a queue timeout is set.
 */
package com.elsatia.execution;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionQueueLimitTest {
  /**
   * Given as key, value pairs, so both the running limit and the queued limit are 1.
   */
  private static final String[] LIMITS = {
      "com.elsatia.container.maxRunningExecutions", "1", "com.elsatia.container.maxQueuedExecutions", "1"};

  /**
   * The processes are registered before start. "block" waits up to ten seconds for the latch, so
   * it holds the one running slot until the latch is counted down or the wait runs out.
   */
  private static TestEngine engine(CountDownLatch release) throws Exception {
    TestEngine engine = new TestEngine(LIMITS);
    engine.process("block", task -> release.await(10, TimeUnit.SECONDS)).process("ok", task -> { });
    engine.start();
    return engine;
  }

  @Test
  void secondSubmissionWaitsAndThirdIsDiscarded() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    try (TestEngine engine = engine(release)) {
      ExecutionManager manager = engine.manager;
      // Takes the only running slot and keeps it while the latch is held.
      Future<ExecutionResponse> running = manager.submit(engine.taskConfig("block"), true);
      Future<ExecutionResponse> waiting = manager.submit(engine.taskConfig("ok"), true);
      // Both slots are full, so this submission is refused. Its future completes with a response
      // carrying ContainerOverloadedException instead of throwing, so a one-second get is enough.
      ExecutionResponse discarded = manager.submit(engine.taskConfig("ok"), true).get(1, TimeUnit.SECONDS);
      assertInstanceOf(ContainerOverloadedException.class, discarded.getThrown());
      assertEquals(1, manager.getStats().getDiscardedExecutionCount());
      assertEquals(1, manager.getQueuedExecutionCount());
      assertFalse(waiting.isDone());

      // Letting the blocked run finish frees the running slot for the queued "ok" submission.
      release.countDown();
      assertEquals(ExecutionRecord.Status.COMPLETE, waiting.get(10, TimeUnit.SECONDS).getStatus());
      assertEquals(ExecutionRecord.Status.COMPLETE, running.get(10, TimeUnit.SECONDS).getStatus());
    }
  }

  @Test
  void settersChangeTheLimitsAndAWaiterPastTheTimeoutIsDiscarded() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    try (TestEngine engine = engine(release)) {
      ExecutionManager manager = engine.manager;
      manager.submit(engine.taskConfig("block"), true);
      Future<ExecutionResponse> waiting = manager.submit(engine.taskConfig("ok"), true);
      // With two running slots, the queued submission starts while the first "block" run still
      // waits on its latch.
      manager.setMaxRunningExecutions(2);
      // the waiter runs beside the still blocked execution
      assertEquals(ExecutionRecord.Status.COMPLETE, waiting.get(10, TimeUnit.SECONDS).getStatus());
      // Lets the finished run's current entry go before the next round of submissions.
      ExecutionRunTest.awaitNoCurrentEntry(engine, "ok");

      // Together with the still blocked first run, this fills both running slots, so the next "ok"
      // has to queue.
      manager.submit(engine.taskConfig("block"), true);
      manager.setQueuedExecutionTimeout(100);
      // The queued "ok" waits past the 100 ms timeout and is discarded with a timeout message,
      // which leaves the queue empty.
      ExecutionResponse late = manager.submit(engine.taskConfig("ok"), true).get(10, TimeUnit.SECONDS);
      assertInstanceOf(ContainerOverloadedException.class, late.getThrown());
      assertTrue(late.getThrown().getMessage().contains("Timeout on execution queue"), late.getThrown().getMessage());
      assertEquals(0, manager.getQueuedExecutionCount());
    }
  }
}
