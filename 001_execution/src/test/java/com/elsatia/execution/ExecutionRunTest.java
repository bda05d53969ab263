package com.elsatia.execution;

import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionRunTest {

  @Test
  void runsAProcessToCompletion() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      engine.process("ok", task -> { });
      engine.start();
      ExecutionResponse response = engine.run("ok");
      assertEquals(ExecutionRecord.Status.COMPLETE, response.getStatus());
      File history = ExecutionManager.getExecutionHistoryDirectory(engine.account, response.getRecord().getId());
      assertTrue(new File(history, "executionResponse.dat").isFile());
    }
  }
}
