/*
 * Runs the purge tasks of every loaded provider against one test account, then checks which files
 * are deleted, compressed or kept. The limits put the log and data cutoff at 10 days back, the
 * temp cutoff at 1 day and the compression cutoff at 3 days. Fixtures are files and directories
 * whose modification times are set relative to now. The second test turns on local storage and
 * checks that the local-account tasks delete 2-day-old local data and temp files while keeping new
 * ones.
 */
package com.elsatia.execution;

import com.elsatia.purge.AccountPurgeTask;
import com.elsatia.purge.CompressionPurgeTask;
import com.elsatia.purge.PurgeContext;
import com.elsatia.purge.PurgeLimits;
import com.elsatia.purge.PurgeTaskProvider;
import com.elsatia.store.DataStoreId;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionPurgeTest {

  private static final long DAY = 24L * 60 * 60 * 1000;
  /**
   * Captured once per test instance, so all fixture times and limits share one reference point.
   */
  private final long now = System.currentTimeMillis();
  /** Logs and data cutoff 10 days ago, temp cutoff 1 day ago, compression 3 days ago. */
  private final PurgeLimits limits = new PurgeLimits(now - 10 * DAY, now - 10 * DAY, now - DAY, now - 3 * DAY);

  @Test
  void purgeRunPurgesAndCompressesTheAccount() throws Exception {
    // With nest level 1, each execution directory sits one level below a parent directory, whose
    // time execDir also sets.
    try (TestEngine engine = new TestEngine("com.elsatia.container.executionDirNestLevel", "1")) {
      // At 20 days old, this execution is past the 10-day cutoff and is deleted.
      File oldExec = execDir(engine, now - 20 * DAY, now - 20 * DAY);
      // At 5 days old, this execution falls between the compression and data cutoffs, so it is
      // replaced by a compressed file.
      File midExec = execDir(engine, now - 5 * DAY, now - 5 * DAY);
      // content in the compression window, but its day is not
      File newExec = execDir(engine, now, now - 5 * DAY);
      File oldError = file(ExecutionManager.getErrorDirectory(engine.account), "e1", now - 20 * DAY);
      File newError = file(ExecutionManager.getErrorDirectory(engine.account), "e2", now);
      File oldRecovery = file(ExecutionManager.getRecoveryDirectory(engine.account), "r1", now - 20 * DAY);
      File oldStore = store(engine.account.getDataDirectory(), now - 20 * DAY);
      File midStore = store(engine.account.getDataDirectory(), now - 5 * DAY);
      File recentData = file(engine.account.getDataDirectory(), "d.dat", now - 2 * DAY);
      File oldTemp = file(engine.account.getTempDataDirectory(), "t.dat", now - 2 * DAY);

      runPurge(engine);

      // Deletion is checked on the parent directory, which execDir dated 20 days back.
      assertFalse(oldExec.getParentFile().exists());
      assertFalse(midExec.exists());
      // toCompressedDirFile gives the file that takes the place of a compressed directory.
      assertTrue(CompressionPurgeTask.toCompressedDirFile(midExec).isFile());
      assertTrue(newExec.isDirectory());
      assertFalse(oldError.exists());
      assertTrue(newError.exists());
      assertFalse(oldRecovery.exists());
      assertFalse(oldStore.exists());
      assertTrue(CompressionPurgeTask.toCompressedDirFile(midStore).isFile());
      // younger than the data cutoff: the local task (temp cutoff) did not run for this account
      assertTrue(recentData.exists());
      // The 2-day-old temp file is past the 1-day temp cutoff.
      assertFalse(oldTemp.exists());
    }
  }

  @Test
  void localTasksPurgeTheLocalStorage() throws Exception {
    try (TestEngine engine = new TestEngine("com.elsatia.container.localStorage", "true")) {
      File oldLocal = file(engine.account.getLocalDataDirectory(), "d.dat", now - 2 * DAY);
      File newLocal = file(engine.account.getLocalDataDirectory(), "n.dat", now);
      File oldLocalTemp = file(engine.account.getLocalTempDataDirectory(), "t.dat", now - 2 * DAY);
      runPurge(engine);
      assertFalse(oldLocal.exists());
      assertTrue(newLocal.exists());
      assertFalse(oldLocalTemp.exists());
    }
  }

  /** Plays the container's purge run over the account. */
  private void runPurge(TestEngine engine) throws Exception {
    // The assertion makes sure the execution module's own provider was loaded, so the test cannot
    // pass with no tasks run.
    List<PurgeTaskProvider> providers = PurgeTaskProvider.loadProviders();
    assertTrue(providers.stream().anyMatch(p -> p instanceof ExecutionPurgeTasks));
    for (PurgeTaskProvider provider : providers) {
      PurgeTaskProvider.PurgeTasks tasks = provider.getPurgeTasks(engine.config);
      // Account tasks run before local-account tasks, each call with a new PurgeContext.
      for (AccountPurgeTask task : tasks.getAccountTasks()) {
        task.purge(limits, engine.account, new PurgeContext());
      }
      for (AccountPurgeTask task : tasks.getLocalAccountTasks()) {
        task.purge(limits, engine.account, new PurgeContext());
      }
    }
  }

  /** An execution directory (nested one level) of an execution started at startTime. */
  private static File execDir(TestEngine engine, long startTime, long time) throws IOException {
    // The id is built from startTime, and the history directory is derived from the id.
    String id = ExecutionManager.createExecutionId(engine.account, startTime);
    File dir = ExecutionManager.getExecutionHistoryDirectory(engine.account, id);
    file(dir, "executionResponse.dat", time);
    // The parent's time is set last, because creating the execution directory inside it changed
    // its modification time.
    assertTrue(dir.getParentFile().setLastModified(time));
    return dir;
  }

  private static File store(File dataDir, long time) throws IOException {
    // A data store directory, named by a new store id, holding one file.
    File dir = new File(dataDir, DataStoreId.newId().toString());
    file(dir, "1.dat", time);
    return dir;
  }

  /** Creates a file and its directory, both last modified at the given time. */
  private static File file(File dir, String name, long time) throws IOException {
    File file = new File(dir, name);
    // Times are set only after the write, because adding the file changes the directory's
    // modification time.
    Files.createDirectories(dir.toPath());
    Files.write(file.toPath(), new byte[] {1});
    assertTrue(file.setLastModified(time) && dir.setLastModified(time));
    return file;
  }
}
