/*
 * Tests the execution history persistence singleton. A real run through TestEngine writes a
 * response, and the test shows that a later write does not replace it and that unserializable
 * result data is dropped on its own. Another test checks that modification checks also look in a
 * directory at an older nest level. The store trackers (current, errored and start) are written,
 * listed and deleted, and process metrics are written as XML, either unmerged into the history
 * directory or merged into the account's temporary directory.
 */
package com.elsatia.execution.persistence;

import com.elsatia.execution.ExecutionManager;
import com.elsatia.execution.ExecutionRecord;
import com.elsatia.execution.ExecutionResponse;
import com.elsatia.execution.TestEngine;
import com.elsatia.model.platform.ProcessMetrics;
import com.elsatia.store.DataStoreId;
import com.elsatia.util.retry.NeverRetry;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionHistoryPersistenceTest {

  /**
   * A singleton shared by all tests; each test isolates its files through its own engine
   * directory.
   */
  private final ExecutionHistoryPersistence history = ExecutionHistoryPersistenceManager.getInstance();

  @Test
  void responseIsWrittenOnceAndReadBack() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      engine.process("ok", task -> {
        task.getExecutionResponse().setWarning("first");
        task.getExecutionResponse().setResultData(new Object());
      });
      engine.start();
      String id = engine.run("ok").getRecord().getId();
      // The manager wrote this response while the run finished.
      assertTrue(history.doesExecutionResponseExist(engine.account, id));
      ExecutionResponse second = new ExecutionResponse();
      second.setWarning("second");
      // A second write for the same id does not replace the first, as the read below shows.
      history.writeExecutionResponse(engine.account, id, second);

      // NeverRetry makes the read try once, with no retries.
      ExecutionResponse read = history.readExecutionResponse(engine.account, id, NeverRetry.INSTANCE);
      assertEquals("first", read.getWarning());
      assertEquals(ExecutionRecord.Status.COMPLETE, read.getStatus());
      // the result data that cannot be serialized was dropped, not the whole response
      assertNull(read.getResultData());
      // A freshly created id has no response on disk.
      String other = ExecutionManager.createExecutionId(engine.account, System.currentTimeMillis());
      assertFalse(history.doesExecutionResponseExist(engine.account, other));
    }
  }

  @Test
  void contentsModifiedSinceAlsoLooksUnderTheOlderNestLevel() throws Exception {
    // The setting sets the execution directory nest level to 1 for this container.
    try (TestEngine engine = new TestEngine("com.elsatia.container.executionDirNestLevel", "1")) {
      String id = ExecutionManager.createExecutionId(engine.account, System.currentTimeMillis());
      // The extra argument 0 picks the directory at the older nest level, which differs from the
      // configured one.
      File file = new File(ExecutionPersistenceFiles.getExecutionHistoryDirectory(engine.account, id, 0), "x.dat");
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), new byte[] {1});
      // The file was just written, so it falls within the 60000 ms window.
      assertTrue(history.hasContentsModifiedSince(engine.account, id, 60000));
      // Moving the modification time 120000 ms into the past puts it outside the 60000 ms window.
      assertTrue(file.setLastModified(System.currentTimeMillis() - 120000));
      assertFalse(history.hasContentsModifiedSince(engine.account, id, 60000));
    }
  }

  @Test
  void storeTrackersAreWrittenListedAndDeleted() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      String id = ExecutionManager.createExecutionId(engine.account, System.currentTimeMillis());
      DataStoreId store = DataStoreId.newId();
      File dir = ExecutionPersistenceFiles.getExecutionHistoryDirectory(engine.account, id);

      // Opening and closing the tracker is enough to create an empty file named after the store
      // id.
      history.openCurrentStoreTracker(engine.account, id, store).close();
      assertTrue(new File(dir, store + ".current").isFile());
      history.deleteCurrentStoreTrackers(engine.account, id);
      assertFalse(new File(dir, store + ".current").exists());

      try (PrintStream out = history.openErroredStoreTracker(engine.account, id, store)) {
        out.print("trace");
      }
      // The single errored tracker is the only entry, and its content is what was printed.
      Iterator<ExecutionHistoryPersistence.TrackedError> errors = history.listErroredStoreTrackers(engine.account, id);
      ExecutionHistoryPersistence.TrackedError error = errors.next();
      assertFalse(errors.hasNext());
      assertEquals(store, error.getDataStoreId());
      try (var in = error.getContent()) {
        assertEquals("trace", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }

      DataStoreId other = DataStoreId.newId();
      // The blank line and the line that is not an id are skipped when listing.
      try (PrintStream out = history.openStartStoreTracker(engine.account, id)) {
        out.println(store);
        out.println("  ");
        out.println("Not An Id");
      }
      // The second open adds to the first instead of replacing it, since both ids are listed in
      // the order written.
      try (PrintStream out = history.openStartStoreTracker(engine.account, id)) {
        out.println(other);
      }
      assertEquals(List.of(store, other), history.listStartStoreTrackers(engine.account, id));
      history.deleteStartStoreTrackers(engine.account, id);
      assertEquals(List.of(), history.listStartStoreTrackers(engine.account, id));
    }
  }

  @Test
  void metricsAreWrittenAsXmlMergedOrNot() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      String id = ExecutionManager.createExecutionId(engine.account, System.currentTimeMillis());
      // Reading metrics before any were written throws.
      assertThrows(ExecutionHistoryPersistenceException.class, () -> history.readProcessMetrics(engine.account, id, true));

      // false writes the unmerged metrics as metrics.xml in the history directory.
      history.writeProcessMetrics(engine.account, id, new ProcessMetrics(), false);
      File metrics = new File(ExecutionPersistenceFiles.getExecutionHistoryDirectory(engine.account, id), "metrics.xml");
      assertTrue(Files.readString(metrics.toPath()).contains("<processMetrics"));
      // the merged metrics fall back to the unmerged ones
      assertNotNull(history.readProcessMetrics(engine.account, id, true));

      // true writes the merged metrics to the account's temporary directory as the id plus
      // ".merged".
      history.writeProcessMetrics(engine.account, id, new ProcessMetrics(), true);
      assertTrue(new File(engine.account.getTmpDirectory(), id + ".merged").isFile());
      assertTrue(metrics.delete());
      // The merged read now finds the merged file even though the unmerged file is gone.
      assertNotNull(history.readProcessMetrics(engine.account, id, true));
      // The unmerged read has no fallback, so it fails once metrics.xml is deleted.
      assertThrows(ExecutionHistoryPersistenceException.class, () -> history.readProcessMetrics(engine.account, id, false));
    }
  }
}
