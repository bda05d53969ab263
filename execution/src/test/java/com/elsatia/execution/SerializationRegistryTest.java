/*
 * Tests SerializationRegistry.DEFAULT. A task config written by the registry takes fewer bytes
 * than standard Java serialization, and the registry reads both forms back. A response from a
 * failing run keeps its status, id and thrown message. A representation's stream holds exactly the
 * registry's compact bytes for the same value.
 */
package com.elsatia.execution;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerializationRegistryTest {

  private final SerializationRegistry registry = SerializationRegistry.DEFAULT;

  @Test
  void taskConfigsAndResponsesRoundTripThroughCompactAndStandardStreams() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      engine.process("failing", task -> {
        throw new IllegalStateException("broken");
      });
      engine.start();
      ExecutionResponse response = engine.run("failing");
      // This config is only serialized, never run; its LOW_LATENCY workload is checked after
      // reading it back.
      ExecutionTaskConfig config = engine.taskConfig("proc");
      config.setWorkload(Workload.LOW_LATENCY);

      byte[] compact = registry.writeObject(config, new ByteArrayOutputStream()).toByteArray();
      ByteArrayOutputStream standard = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(standard)) {
        out.writeObject(config);
      }
      // registered classes are written as codes
      assertTrue(compact.length < standard.size());
      // The registry reads its compact form and a standard object stream alike.
      for (byte[] bytes : List.of(compact, standard.toByteArray())) {
        ExecutionTaskConfig read = (ExecutionTaskConfig) registry.readObject(new ByteArrayInputStream(bytes));
        assertEquals(config.getExecutionId(), read.getExecutionId());
        assertEquals(Workload.LOW_LATENCY, read.getBehavior().getWorkload());
      }

      // The response comes from a failing run, so its thrown exception has to survive the round
      // trip.
      byte[] bytes = registry.writeObject(response, new ByteArrayOutputStream()).toByteArray();
      ExecutionResponse read = (ExecutionResponse) registry.readObject(new ByteArrayInputStream(bytes));
      assertEquals(ExecutionRecord.Status.ERROR, read.getStatus());
      assertEquals(response.getRecord().getId(), read.getRecord().getId());
      assertEquals("broken", read.getThrown().getMessage());
    }
  }

  @Test
  void representationStreamIsTheCompactFormAndReadBack() throws Exception {
    // A String and a Long in a mutable list, compared to what is read back.
    List<Object> values = new ArrayList<>(Arrays.asList("a", 1L));
    byte[] bytes = registry.newRepresentation(values).getStream().readAllBytes();
    assertArrayEquals(registry.writeObject(values, new ByteArrayOutputStream()).toByteArray(), bytes);
    assertEquals(values, registry.readObject(new ByteArrayInputStream(bytes)));
  }
}
