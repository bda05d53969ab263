package com.elsatia.execution;

import com.elsatia.dataparser.DataParserException;
import com.elsatia.store.ReadStore;
import com.elsatia.store.WriteStore;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuntimeHelpersTest {

  @Test
  void aRunningProcessReachesItsContainerAccountAndComponents() throws Throwable {
    try (TestEngine engine = new TestEngine("com.elsatia.container.externalHostname", "host.example")) {
      File componentDir = new File(engine.containerDir, "accounts/" + TestEngine.ACCOUNT + "/component");
      Files.writeString(new File(componentDir, "shape.properties").toPath(), "name=Orders\ntype=profile.xml\n");
      engine.process("p", task -> {
        assertEquals("test-container", ExecutionUtil.getContainerId());
        assertEquals(TestEngine.ACCOUNT, ExecutionUtil.getAccountId());
        assertEquals("dir", ExecutionUtil.getDirectory());
        assertEquals("host.example", ExecutionUtil.getExternalHostname());
        assertSame(task.getBaseLogger(), ExecutionUtil.getBaseLogger());
        assertEquals("runtime:k", ExecutionUtil.getRuntimeExecutionProperty("k"));
        assertSame(task, CurrentExecutionContext.get());
        assertNotNull(ExecutionUtil.getConnectorManager());

        assertEquals("profile.xml", ExecutionUtil.getComponent("shape").getType());
        assertEquals(List.of("shape"), ExecutionUtil.searchComponents("profile.xml", "Ord.*", null));
        Properties guid = new Properties();
        guid.setProperty("deploymentGuid", "p-guid");
        assertEquals(List.of("p"), ExecutionUtil.searchComponents(null, null, guid));
        assertEquals("shape", ExecutionUtil.getDataParser("shape").getComponent().getId());
        assertThrows(DataParserException.class, () -> ExecutionUtil.getDataParser("p"));

        WriteStore writeStore = ExecutionUtil.createWriteStore();
        writeStore.write(new ByteArrayInputStream("doc".getBytes(StandardCharsets.UTF_8)));
        writeStore.close();
        ReadStore readStore = ExecutionUtil.createReadStore(writeStore);
        assertEquals(1, readStore.getCount());
        try (InputStream in = readStore.getDocument(0)) {
          assertEquals("doc", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // without a public key store, the account's trust store is used inside an execution
        assertNotNull(ExecutionUtil.createSSLContext(null, null));
        Files.writeString(new File(componentDir, "truststore.p12").toPath(), "not a key store");
        assertThrows(GeneralSecurityException.class, () -> ExecutionUtil.createSSLContext(null, null));
      });
      engine.start();
      ProcessPropertiesTest.runOk(engine, "p");
      assertNull(CurrentExecutionContext.get());
      assertNotNull(ExecutionUtil.createSSLContext(null, null));
    }
  }

  @Test
  void theDefaultDynamicDataSourceGivesDatesUniqueValuesAndCounters() throws Throwable {
    try (TestEngine engine = new TestEngine()) {
      engine.process("p", task -> {
        ExecutionDynamicDataSource dataSource = task.getDynamicDataSource();
        long before = System.currentTimeMillis();
        Date date = dataSource.getCurrentDate();
        assertTrue(date.getTime() >= before && date.getTime() <= System.currentTimeMillis());
        String unique = dataSource.getUniqueValue();
        assertTrue(unique.matches("[0-9]+"), unique);
        assertNotEquals(unique, dataSource.getUniqueValue());
        assertEquals(1, dataSource.getCounter("c", 1).next());
        assertSame(ExecutionUtil.getCounter("c", 1), dataSource.getCounter("c", 5));
      });
      CounterServiceTest.startWithDataSource(engine);
      ProcessPropertiesTest.runOk(engine, "p");
    }
  }
}
