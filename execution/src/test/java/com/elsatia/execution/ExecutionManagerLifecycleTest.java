/*
 * Checks the execution manager's lifecycle and its JMX view. The first test registers a manager
 * and sees it as the singleton and as an MBean in INITIALIZING state. It then starts the manager,
 * drives the scheduler so maintenance hands a recovery file to the factory, and stops it. The
 * second test runs executions and reads counts, stats and the oldest running executions through
 * the platform MBean server.
 */
package com.elsatia.execution;

import com.elsatia.container.config.ContainerStatus;
import com.elsatia.schedule.Scheduler;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.time.ZonedDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionManagerLifecycleTest {
  private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

  /**
   * Object name of the manager's MBean, built from its service name.
   */
  static ObjectName mbeanName() throws Exception {
    return new ObjectName("com.elsatia:type=Service,name=" + ExecutionManager.SERVICE_NAME);
  }

  /**
   * Now in epoch millis with only the minute field replaced, so runDue can be driven to a chosen
   * minute of the current hour.
   */
  static long atMinute(int minute) {
    return ZonedDateTime.now().withMinute(minute).toInstant().toEpochMilli();
  }

  @Test
  void registerStartAndStop() throws Exception {
    try (TestEngine engine = new TestEngine()) {
      ExecutionManager manager = new ExecutionManager(engine.config, engine.factory).registerInstance();
      engine.manager = manager;
      assertSame(manager, ExecutionManager.getInstance(engine.config));
      assertEquals("INITIALIZING", SERVER.getAttribute(mbeanName(), "Status"));

      manager.start(true);
      assertEquals(ContainerStatus.RUNNING, manager.getStatus());
      // the maintenance group runs at its minutes only: it hands a recovery entry to the factory
      File entry = new File(ExecutionManager.getRecoveryDirectory(engine.account),
          ExecutionManager.createExecutionId(engine.account, System.currentTimeMillis()) + ".p.err");
      assertTrue(entry.createNewFile());
      Scheduler scheduler = Scheduler.getInstance(engine.config);
      // Minute 13 hands nothing over; at minute 12 the factory receives the one entry.
      scheduler.runDue(atMinute(13));
      assertTrue(engine.factory.recovered.isEmpty());
      scheduler.runDue(atMinute(12));
      assertEquals(1, engine.factory.recovered.size());

      manager.stop();
      assertEquals(ContainerStatus.STOPPED, manager.getStatus());
      // After stop, the same file is created again, yet a run at minute 12 hands nothing more
      // over.
      assertTrue(entry.createNewFile());
      scheduler.runDue(atMinute(12));
      assertEquals(1, engine.factory.recovered.size());
      // A stopped manager cannot be started again.
      assertThrows(IllegalStateException.class, () -> manager.start(true));
    }
  }

  @Test
  void operatorReadsTheManagerOverJmx() throws Exception {
    CountDownLatch started = new CountDownLatch(1);
    try (TestEngine engine = new TestEngine()) {
      engine.process("ok", task -> { })
          .process("wait", task -> { started.countDown(); new CountDownLatch(1).await(10, TimeUnit.SECONDS); });
      engine.start();
      engine.run("ok");
      // Waits until the finished execution has no current entry, so only the waiting one counts as
      // local below.
      ExecutionRunTest.awaitNoCurrentEntry(engine, "ok");
      ExecutionTaskConfig waiting = engine.taskConfig("wait");
      engine.manager.submit(waiting, true);
      assertTrue(started.await(10, TimeUnit.SECONDS));

      ObjectName name = mbeanName();
      // One execution is running now, while the stats count both submitted ones.
      assertEquals(1, SERVER.getAttribute(name, "LocalExecutionCount"));
      assertEquals(2, ((CompositeData) SERVER.getAttribute(name, "Stats")).get("localExecutionCount"));
      assertEquals(0, ((CompositeData) SERVER.getAttribute(name, "ExecutionQueueStats")).get("taskCount"));
      assertEquals(0.0, SERVER.getAttribute(name, "AverageExecutionTime"));
      // The operation takes an int limit. With 5 it returns the single running execution; a limit
      // of 0 is refused, and the cause of the thrown exception is an IllegalArgumentException.
      CompositeData[] oldest = (CompositeData[]) SERVER.invoke(name, "findOldestLocalExecutions",
          new Object[] {5}, new String[] {"int"});
      assertEquals(1, oldest.length);
      assertEquals(waiting.getExecutionId(), oldest[0].get("executionId"));
      Exception refused = assertThrows(Exception.class, () -> SERVER.invoke(name, "findOldestLocalExecutions",
          new Object[] {0}, new String[] {"int"}));
      assertTrue(refused.getCause() instanceof IllegalArgumentException, refused.toString());
    }
  }
}
