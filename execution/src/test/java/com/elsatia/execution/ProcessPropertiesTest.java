/*
 * Tests how long process properties last across two runs of one process in one engine. It covers
 * dynamic properties kept or not kept, execution properties, and defined component properties with
 * defaults. A counter lets the body set values on the first run and check them on the second.
 * runOk rethrows whatever the body threw, so assertion failures inside a body fail the test.
 * persisted reads the properties file written for a context in the account's execution directory.
 */
package com.elsatia.execution;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProcessPropertiesTest {

  /** Runs the process and rethrows what its body threw, so assertion failures inside show up. */
  static void runOk(TestEngine engine, String processId) throws Throwable {
    ExecutionResponse response = engine.run(processId);
    if (response.getThrown() != null) {
      throw response.getThrown();
    }
    assertEquals(ExecutionRecord.Status.COMPLETE, response.getStatus());
  }

  /**
   * The file is named after the context, "<context>.properties".
   */
  static Properties persisted(TestEngine engine, String context) throws Exception {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(new File(engine.account.getExecutionDirectory(), context + ".properties"))) {
      props.load(in);
    }
    return props;
  }

  @Test
  void dynamicAndExecutionPropertiesLastAsPersisted() throws Throwable {
    try (TestEngine engine = new TestEngine()) {
      // A one-element array lets the body lambda count its runs; both runs happen one after
      // another.
      int[] run = {0};
      engine.process("p", task -> {
        if (run[0]++ == 0) {
          // "mem" is set without persisting, so the second run sees null, while "kept" survives.
          ExecutionUtil.setDynamicProcessProperty("mem", "1", false);
          ExecutionUtil.setDynamicProcessProperty("kept", "2", true);
          ExecutionUtil.setExecutionProperty("exec", "3");
          assertEquals("1", ExecutionUtil.getDynamicProcessProperty("mem"));
          assertEquals("3", ExecutionUtil.getExecutionProperty("exec"));
        } else {
          assertNull(ExecutionUtil.getDynamicProcessProperty("mem"));
          assertEquals("2", ExecutionUtil.getDynamicProcessProperty("kept"));
          assertEquals("3", ExecutionUtil.getExecutionProperty("exec"));
        }
      });
      engine.start();
      runOk(engine, "p");
      // With no other context set, the file is named after the process id "p", holds "kept" and
      // leaves out "mem".
      Properties file = persisted(engine, "p");
      assertEquals("2", file.getProperty("kept"));
      assertNull(file.getProperty("mem"));
      runOk(engine, "p");
    }
  }

  @Test
  void processPropertiesStartFromTheirDefaultsAndPersistentOnesLast() throws Throwable {
    try (TestEngine engine = new TestEngine()) {
      // Component "conn" defines "k" (default "d", not persistent), "pk" (default "pd",
      // persistent) and "noDefault" (no default, persistent).
      engine.definedProperties.put("conn", List.of(new ComponentPropertyStore.DPPConfig("k", "d", false),
          new ComponentPropertyStore.DPPConfig("pk", "pd", true),
          new ComponentPropertyStore.DPPConfig("noDefault", null, true)));
      int[] run = {0};
      engine.process("p", task -> {
        if (run[0]++ == 0) {
          assertEquals("d", ExecutionUtil.getProcessProperty("conn", "k"));
          assertEquals("pd", ExecutionUtil.getProcessProperty("conn", "pk"));
          assertNull(ExecutionUtil.getProcessProperty("conn", "noDefault"));
          ExecutionUtil.setProcessProperty("conn", "k", "x");
          ExecutionUtil.setProcessProperty("conn", "pk", "changed");
          ExecutionUtil.setProcessProperty("conn", "noDefault", "v");
          assertEquals("x", ExecutionUtil.getProcessProperty("conn", "k"));
          // A null property key is refused with IllegalArgumentException.
          assertThrows(IllegalArgumentException.class, () -> ExecutionUtil.getProcessProperty("conn", null));
        } else {
          // the default does not overwrite the persisted value; a non-persistent one starts over
          assertEquals("changed", ExecutionUtil.getProcessProperty("conn", "pk"));
          assertEquals("v", ExecutionUtil.getProcessProperty("conn", "noDefault"));
          assertEquals("d", ExecutionUtil.getProcessProperty("conn", "k"));
        }
      });
      engine.start();
      runOk(engine, "p");
      runOk(engine, "p");
    }
  }

  @Test
  void processPropertyDefaultsFollowTheDynamicPropertyContext() throws Throwable {
    try (TestEngine engine = new TestEngine()) {
      engine.definedProperties.put("conn", List.of(new ComponentPropertyStore.DPPConfig("pk", "pd", true)));
      engine.process("p", task -> {
        // Changing the context sends persistent values to "ctx.properties" instead of the
        // process's own file.
        task.setDynamicPropertyContext("ctx");
        assertEquals("pd", ExecutionUtil.getProcessProperty("conn", "pk"));
      });
      engine.start();
      runOk(engine, "p");
      // The unchanged default is persisted too, under the component id followed by the key,
      // "connpk".
      assertEquals("pd", persisted(engine, "ctx").getProperty("connpk"));
    }
  }
}
