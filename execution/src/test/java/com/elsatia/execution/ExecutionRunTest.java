/*
 * Tests one execution's path from submission to finish. A run that completes leaves its serialized
 * response in the history directory. A run whose body throws ends in ERROR with that exception and
 * an error entry. A submission refused up front returns a future that is already done. Current
 * entries may outlive the returned response, so the tests poll for their removal through
 * awaitNoCurrentEntry, which other tests also use.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.InvalidAccountException;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionRunTest {

  /** Waits (bounded) until the finished executions of the process have had their current entries removed. */
  static void awaitNoCurrentEntry(TestEngine engine, String processId) throws InterruptedException {
    // Filtering by process id keeps entries of other processes from holding the wait.
    ExecutionEntry.Filter filter = new ExecutionEntry.Filter().setProcessId(processId);
    // Up to 500 checks 10 ms apart, about five seconds; if entries remain after that, the assert
    // below fails.
    for (int i = 0; i < 500 && !ExecutionEntry.getCurrentEntries(engine.account, filter).isEmpty(); i++) {
      Thread.sleep(10);
    }
    assertTrue(ExecutionEntry.getCurrentEntries(engine.account, filter).isEmpty());
  }

  @Test
  void runsAProcessToCompletion() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      engine.process("ok", task -> { });
      engine.start();
      ExecutionResponse response = engine.run("ok");
      assertEquals(ExecutionRecord.Status.COMPLETE, response.getStatus());
      File history = ExecutionManager.getExecutionHistoryDirectory(engine.account, response.getRecord().getId());
      // The completed run's response is stored as executionResponse.dat in the history directory
      // for its id.
      assertTrue(new File(history, "executionResponse.dat").isFile());
      awaitNoCurrentEntry(engine, "ok");
      assertTrue(ExecutionEntry.getErrorEntries(engine.account, null).isEmpty());
    }
  }

  @Test
  void failingProcessEndsInErrorWithAnErrorEntry() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      // The exception's message becomes the message of the response's thrown value.
      engine.process("bad", task -> { throw new IllegalStateException("boom"); });
      engine.start();
      ExecutionResponse response = engine.run("bad");
      assertEquals(ExecutionRecord.Status.ERROR, response.getStatus());
      assertEquals("boom", response.getThrown().getMessage());
      awaitNoCurrentEntry(engine, "bad");
      assertEquals(response.getRecord().getId(),
          ExecutionEntry.getErrorEntries(engine.account, null).get(0).getExecutionId());
    }
  }

  @Test
  void invalidSubmissionGivesAFinishedFailedFuture() throws Exception {
    // A second container with its own id and an account "ghost". That gives a valid account config
    // that does not belong to the engine's container.
    File otherDir = Files.createTempDirectory("other").toFile();
    new File(otherDir, "accounts/ghost").mkdirs();
    Files.writeString(new File(otherDir, "container.properties").toPath(), "com.elsatia.container.id=other\n");
    AccountConfig ghost = new ContainerConfig(otherDir).getAccountConfig("ghost");
    try (TestEngine engine = new TestEngine()) {
      engine.process("ok", task -> { });
      engine.start();
      Future<ExecutionResponse> unknownAccount = engine.manager.submit(
          new ExecutionTaskConfig(ghost, "ok", ExecutionTaskConfig.Source.USER, "dir"), true);
      // The refusal happens at submit, so the future is done at once and carries
      // InvalidAccountException.
      assertTrue(unknownAccount.isDone());
      assertInstanceOf(InvalidAccountException.class, unknownAccount.get().getThrown());
      // An empty process id is refused with IllegalArgumentException.
      ExecutionResponse noProcess = engine.manager.submit(engine.taskConfig(""), true).get();
      assertInstanceOf(IllegalArgumentException.class, noProcess.getThrown());
      // Neither refused submission left a current entry behind.
      assertTrue(ExecutionEntry.getCurrentEntries(engine.account, null).isEmpty());
    }
  }
}
