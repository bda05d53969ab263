/*
 * Tests nested executions started from a running process body. A synchronous child's response is
 * awaited inside the parent. An asynchronous child that fails is started with ParentBehavior.FAIL.
 * After its body returns, the parent's future stays incomplete until the asynchronous child
 * finishes, and that child's failure becomes the parent's result.
 */
package com.elsatia.execution;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NestedExecutionTest {

  @Test
  void processRunsChildrenAndWaitsForThem() throws Exception {
    // parentBodyDone marks the end of the parent body; releaseChild keeps the asynchronous child
    // running until the test lets it go.
    CountDownLatch parentBodyDone = new CountDownLatch(1);
    CountDownLatch releaseChild = new CountDownLatch(1);
    AtomicReference<ExecutionResponse> syncChild = new AtomicReference<>();
    AtomicReference<ExecutionTask> currentAfterChild = new AtomicReference<>();
    try (TestEngine engine = new TestEngine()) {
      engine.process("child", task -> { })
          .process("failingChild", task -> {
            releaseChild.await(10, TimeUnit.SECONDS);
            throw new IllegalStateException("child failed");
          })
          .process("parent", task -> {
            ExecutionManager manager = ExecutionManager.getInstance(task.getContainerConfig());
            ExecutionTask child = manager.createNestedExecution(task, "child", null, null, null, null, null);
            // get blocks the parent body until the synchronous child has finished.
            syncChild.set(child.executeNestedSynchronous().get());
            // Recorded after the child returns, to show that the current execution is the parent
            // again.
            currentAfterChild.set(ExecutionManager.getCurrent());
            // Started without waiting; FAIL makes this child's failure fail the parent.
            manager.createNestedExecution(task, "failingChild", null, null, null, null, null)
                .executeNested(ExecutionResponse.ParentBehavior.FAIL, "async child");
            parentBodyDone.countDown();
          });
      engine.start();
      ExecutionTaskConfig config = engine.taskConfig("parent");
      Future<ExecutionResponse> parent = engine.manager.submit(config, true);
      assertTrue(parentBodyDone.await(10, TimeUnit.SECONDS));
      // the parent waits for its asynchronous child
      assertThrows(TimeoutException.class, () -> parent.get(200, TimeUnit.MILLISECONDS));
      releaseChild.countDown();
      ExecutionResponse response = parent.get(10, TimeUnit.SECONDS);

      assertEquals(ExecutionRecord.Status.COMPLETE, syncChild.get().getStatus());
      // The child's record points to the parent as its top-level execution.
      assertEquals(config.getExecutionId(), syncChild.get().getRecord().getTopLevelExecutionId());
      assertEquals(config.getExecutionId(), currentAfterChild.get().getExecutionId());
      assertFalse(response.isSuccess());
      assertEquals("child failed", response.getThrown().getMessage());
    }
  }
}
