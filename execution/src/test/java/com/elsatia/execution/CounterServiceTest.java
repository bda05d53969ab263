/*
 * Checks that a counter taken in an execution keeps counting across executions and across a
 * restart on the same container directory. Both engines run the same body, which draws three
 * values per run from counter "orders". Three runs must give 1 through 9 in order.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.util.Counter;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CounterServiceTest {

  /** Starts the engine with callables that give the engine's default dynamic data source, as a process engine does. */
  static void startWithDataSource(TestEngine engine) {
    // Replaces the engine's manager with one whose factory gives each execution a callable
    // exposing its own new dynamic data source.
    engine.manager = new ExecutionManager(engine.config, engine.new TestFactory() {
      @Override
      public ExecutionCallable createExecution(ExecutionTaskConfig config, AccountConfig accountConfig,
                                               ExecutionCallable entrypointCallable) {
        ExecutionDynamicDataSource dataSource = new ExecutionDynamicDataSourceImpl();
        return engine.new TestCallable(config.getComponentId()) {
          @Override
          public ExecutionDynamicDataSource getDynamicDataSource() {
            return dataSource;
          }
        };
      }
    }).registerInstance();
    engine.manager.start(true);
  }

  @Test
  void countersGoOnAcrossExecutionsAndARestart() throws Throwable {
    File containerDir = Files.createTempDirectory("container").toFile();
    List<Long> values = new ArrayList<>();
    TestEngine.ProcessBody body = task -> {
      // Whatever the second argument, the asserted values run consecutively, with no gap between
      // runs or after the restart.
      Counter counter = ExecutionUtil.getCounter("orders", 2);
      for (int i = 0; i < 3; i++) {
        values.add(counter.next());
      }
    };
    try (TestEngine engine = new TestEngine(containerDir)) {
      engine.process("p", body);
      startWithDataSource(engine);
      ProcessPropertiesTest.runOk(engine, "p");
      ProcessPropertiesTest.runOk(engine, "p");
    }
    // A second engine on the same directory stands for a restart; its values resume at 7.
    try (TestEngine engine = new TestEngine(containerDir)) {
      engine.process("p", body);
      startWithDataSource(engine);
      ProcessPropertiesTest.runOk(engine, "p");
    }
    assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L), values);
  }
}
