/*
 * Tests helpers a running process body reaches through ExecutionUtil and CurrentExecutionContext:
 * component lookup and search scoped to the task's directory, and SSL context creation. Two
 * components share the id "shape", one in the account's component directory and one in its "other"
 * subdirectory, so lookups show which copy a directory sees. The "tls" process overwrites the
 * trust store file with bad content and checks that SSL context creation then fails.
 */
package com.elsatia.execution;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RuntimeHelpersTest {

  @Test
  void aRunningProcessReachesItsContainerAccountAndComponents() throws Throwable {
    try (TestEngine engine = new TestEngine()) {
      // Component files live under the test account's "component" directory.
      File componentDir = new File(engine.containerDir, "accounts/" + TestEngine.ACCOUNT + "/component");
      Files.writeString(new File(componentDir, "shape.properties").toPath(), "name=Orders\ntype=profile.xml\n");
      new File(componentDir, "other").mkdirs();
      Files.writeString(new File(componentDir, "other/shape.properties").toPath(), "name=Orders\ntype=profile.json\n");
      Map<String, String> found = new ConcurrentHashMap<>();
      engine.process("p", task -> {
        // The body runs with its own task as the current execution context.
        assertSame(task, CurrentExecutionContext.get());
        Properties guid = new Properties();
        guid.setProperty("deploymentGuid", "p-guid");
        // A search on deploymentGuid "p-guid" finds only "p".
        assertEquals(List.of("p"), ExecutionUtil.searchComponents(null, null, guid));
        // Keyed by the task's directory, each value joins the type of the "shape" found there with
        // the matching search result.
        found.put(task.getDirectory(), ExecutionUtil.getComponent("shape").getType() + " "
            + ExecutionUtil.searchComponents("profile.xml", "Ord.*", null));
      }).process("tls", task -> {
        // without a public key store, the account's trust store is used inside an execution
        assertNotNull(ExecutionUtil.createSSLContext(null, null));
        // Bad content in truststore.p12 makes the next call fail, so the file is read when the
        // call is made.
        Files.writeString(new File(componentDir, "truststore.p12").toPath(), "not a key store");
        assertThrows(GeneralSecurityException.class, () -> ExecutionUtil.createSSLContext(null, null));
      });
      engine.start();
      ProcessPropertiesTest.runOk(engine, "p");
      ExecutionResponse other = engine.manager.submit(new ExecutionTaskConfig(engine.account, "p",
          ExecutionTaskConfig.Source.USER, "other"), true).get(60, TimeUnit.SECONDS);
      assertNull(other.getThrown());
      // the directory's own component wins over the shared one of the same id
      assertEquals(Map.of("dir", "profile.xml [shape]", "other", "profile.json []"), found);
      ProcessPropertiesTest.runOk(engine, "tls");
      // Outside any execution the call still succeeds, with the broken trust store file in place.
      assertNotNull(ExecutionUtil.createSSLContext(null, null));
    }
  }
}
