/*
 * Checks that the forker persistence singleton writes and reads back task configs together with
 * their token, child task configs with a separate submitted marker, child cancellation requests,
 * and worker tokens with their start time. It also checks that cleanup removes a task config, that
 * unserializable start data fails the write, and that a task config stored without a token still
 * reads. No manager is started; each test works on the account of its own TestEngine directory.
 */
package com.elsatia.execution.persistence;

import com.elsatia.execution.CancellationRequest;
import com.elsatia.execution.ExecutionTaskConfig;
import com.elsatia.execution.LaunchRequest;
import com.elsatia.execution.SerializationRegistry;
import com.elsatia.execution.TestEngine;
import com.elsatia.execution.WorkerToken;
import org.junit.jupiter.api.Test;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.NotSerializableException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionForkerPersistenceTest {

  /**
   * One shared instance; each test stays apart from the others through its own container
   * directory.
   */
  private final ExecutionForkerPersistence forker = ExecutionForkerPersistenceManager.getInstance();

  @Test
  void taskConfigRoundTripsWithItsTokenAndIsCleanedUp() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      ExecutionTaskConfig config = engine.taskConfig("proc");
      config.setStartData("start");
      String id = config.getExecutionId();
      // Stored under the config's execution id, which is the key used to read it back.
      forker.writeTaskConfig(engine.account, "token-1", config);
      LaunchRequest request = forker.readTaskConfig(engine.account, id);
      assertEquals("token-1", request.getToken());
      assertEquals(id, request.getTask().getExecutionId());
      assertEquals("proc", request.getTask().getComponentId());
      assertEquals("start", request.getTask().getStartData());
      // Removes the stored config, so reading it again finds no file.
      forker.cleanupForker(engine.account, id);
      assertThrows(FileNotFoundException.class, () -> forker.readTaskConfig(engine.account, id));
    }
  }

  @Test
  void taskConfigsFailOnWhatCannotBeSerializedAndBareConfigsReadWithoutToken() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      ExecutionTaskConfig config = engine.taskConfig("proc");
      // A plain Object is not Serializable, so the write fails with NotSerializableException.
      config.setStartData(new Object());
      assertThrows(NotSerializableException.class, () -> forker.writeTaskConfig(engine.account, "t", config));

      // an older generation stored the bare task config
      config.setStartData(null);
      // Writes the config alone, with no token around it, straight into the file the forker reads.
      SerializationRegistry.DEFAULT.writeObject(config, new FileOutputStream(
          ExecutionForkerPersistenceFile.getTaskConfigFile(engine.account, config.getExecutionId())));
      LaunchRequest request = forker.readTaskConfig(engine.account, config.getExecutionId());
      // A bare config carries no token, so the token reads as null.
      assertNull(request.getToken());
      assertEquals(config.getExecutionId(), request.getTask().getExecutionId());
    }
  }

  @Test
  void childTaskConfigRoundTripsAndIsMarkedSubmitted() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      String parent = engine.taskConfig("parent").getExecutionId();
      // Creates the parent's persistence location before any child data is written for it.
      ExecutionHistoryPersistenceManager.getInstance().createExecutionPersistenceLocationForExecution(engine.account, parent);
      ExecutionTaskConfig child = engine.taskConfig("child");
      String childId = child.getExecutionId();
      assertFalse(forker.isChildTaskSubmitted(engine.account, parent, childId));

      forker.writeChildTaskConfig(engine.account, parent, childId, child);
      assertEquals("child", forker.readChildTaskConfig(engine.account, parent, childId).getComponentId());
      // Writing the child config does not mark it as submitted; only setChildTaskSubmitted does.
      assertFalse(forker.isChildTaskSubmitted(engine.account, parent, childId));
      forker.setChildTaskSubmitted(engine.account, parent, childId);
      assertTrue(forker.isChildTaskSubmitted(engine.account, parent, childId));
    }
  }

  @Test
  void childCancellationRequestRoundTrips() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      String parent = engine.taskConfig("parent").getExecutionId();
      String child = engine.taskConfig("child").getExecutionId();
      CancellationRequest request = new CancellationRequest(TestEngine.ACCOUNT, "", parent, "stop");
      forker.writeChildCancellationRequest(engine.account, parent, child, request);
      // Compares the request read back with the original through CancellationRequest's equals.
      assertEquals(request, forker.readChildCancellationRequest(engine.account, parent, child));
    }
  }

  @Test
  void workerTokenRoundTripsWithItsStartTime() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      // The offset of two hours and the half second test how the start time is stored.
      OffsetDateTime started = OffsetDateTime.of(2020, 5, 6, 7, 8, 9, 500_000_000, ZoneOffset.ofHours(2));
      forker.writeWorkerAuthToken(engine.account, "worker-0000000001", new WorkerToken("secret", started));
      WorkerToken read = forker.readWorkerAuthToken(engine.account, "worker-0000000001");
      assertEquals("secret", read.getToken());
      // The stored start time keeps only whole seconds, so the half second is dropped before the
      // comparison, and the instants are compared so the offset does not matter.
      assertEquals(started.withNano(0).toInstant(), read.getStartedAt().toInstant());
    }
  }
}
