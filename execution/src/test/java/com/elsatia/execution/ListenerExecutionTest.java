/*
 * Tests executions started through a listener. A template supplies a task config with Source
 * LISTENER and a write store whose documents become the run's start data. The body writes its
 * output to a new store and sets that store's id as result data, which ListenerExecutionUtil reads
 * back. With LOW_LATENCY workload the response is persisted only when ensurePersistentResults is
 * called, and the run's data in the account temp directory stays until clearDataHold. A second
 * test checks which workloads get an input limiter from the account quota.
 */
package com.elsatia.execution;

import com.elsatia.execution.persistence.ExecutionHistoryPersistenceManager;
import com.elsatia.store.Limiter;
import com.elsatia.store.ReadStore;
import com.elsatia.store.StoreFactory;
import com.elsatia.store.WriteStore;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ListenerExecutionTest {

  /**
   * Details for process "listen" with LOW_LATENCY workload, shared by both tests.
   */
  private static final ExecutionDetails LOW_LATENCY = new ExecutionDetails("listen", true, Workload.LOW_LATENCY, false);

  @Test
  void listenerExecutionGivesItsResultDataAndReleasesTheHold() throws Exception {
    try (TestEngine engine = new TestEngine("com.elsatia.container.purgeImmediately", "true")) {
      // Reads the first start document, upper-cases it into a store made from the task's
      // persistence config, and passes that store's id out as result data.
      engine.process("listen", task -> {
        ReadStore in = StoreFactory.createReadStore(task.getStartData(WriteStore.class));
        WriteStore out = StoreFactory.createWriteStore(task.getPersistenceConfig());
        try (InputStream doc = in.getDocument(0)) {
          out.write(new ByteArrayInputStream(text(doc).toUpperCase().getBytes(StandardCharsets.UTF_8)));
        }
        task.getExecutionResponse().setResultData(out.getId());
      });
      engine.start();
      ListenerTaskTemplate template = ListenerExecutionUtil.createListenerTaskTemplate(engine.account, "listen", "dir", true, LOW_LATENCY);
      ExecutionTaskConfig config = template.getExecutionTaskConfig();
      assertEquals(ExecutionTaskConfig.Source.LISTENER, config.getSource());
      template.getWriteStore().write(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
      // The input is written and the template is closed before its config is submitted.
      template.close();

      ExecutionResponse response = engine.manager.submit(config, true).get(60, TimeUnit.SECONDS);
      String id = config.getExecutionId();
      // a low latency execution returns its results without persisting them
      assertFalse(ExecutionHistoryPersistenceManager.getInstance().doesExecutionResponseExist(engine.account, id));
      // Writes the response for this execution id, so the history lookup now finds it.
      template.ensurePersistentResults(response);
      assertTrue(ExecutionHistoryPersistenceManager.getInstance().doesExecutionResponseExist(engine.account, id));

      // The input "hello" comes back as the single document "HELLO".
      ReadStore result = ListenerExecutionUtil.getResultDataFromConfigContext(response);
      assertEquals(1, result.getCount());
      try (InputStream doc = result.getDocument(0)) {
        assertEquals("HELLO", text(doc));
      }
      // The run's data stays in a temp directory named after the execution id until the hold is
      // cleared.
      File held = new File(engine.account.getTempDataDirectory(), id);
      assertTrue(held.isDirectory());
      ListenerExecutionUtil.clearDataHold(engine.account, id, null);
      assertFalse(held.exists());
    }
  }

  @Test
  void lowLatencyWorkloadLimitsTheInputToItsQuota() throws Exception {
    // Sets an input size quota of 4 for the test account.
    try (TestEngine engine = new TestEngine("com.elsatia.account.acct.quota.SOA_INPUT_SIZE", "4")) {
      // GENERAL workload gets no limiter; only LOW_LATENCY is limited by the quota.
      assertNull(ListenerExecutionUtil.getInputLimiterForWorkload(engine.account, Workload.GENERAL));
      Limiter limiter = ListenerExecutionUtil.getInputLimiterForWorkload(engine.account, Workload.LOW_LATENCY);
      assertNotNull(limiter);
      try (ListenerTaskTemplate template = ListenerExecutionUtil.createListenerTaskTemplate(engine.account, "listen", "dir", false, LOW_LATENCY)) {
        template.setLimiter(limiter);
        WriteStore store = template.getWriteStore();
        // "hello" is 5 bytes against the quota of 4, so the write fails with IOException and the
        // store stays empty.
        assertThrows(IOException.class, () -> store.write(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));
        assertTrue(template.isEmptyStore());
      }
    }
  }

  /**
   * Reads the whole document as UTF-8 text.
   */
  private static String text(InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }
}
