/*
 * Test support that builds a throwaway container directory holding a single account and plays the
 * process engine behind ExecutionManager. The constructor writes container.properties and the
 * account directories. process() stores a Java body under an id and writes that id's component
 * file. start() builds and starts the manager with the inner factory, and run() submits an
 * execution and waits for its response. For each execution the manager asks the factory for a
 * callable; that callable looks up the body by component id in the shared process map and sets the
 * record's final status. Call process() and start() before run(), because run() uses the manager
 * field, which is null until start().
 */
package com.elsatia.execution;

import com.elsatia.component.PrimaryComponent;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerStatus;
import com.elsatia.container.config.PersistenceConfig;
import com.elsatia.model.platform.Component;
import com.elsatia.transform.function.FunctionLoader;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Test support that plays the embedding container and its process engine: a container directory
 * with one account "acct", and an execution factory whose processes are Java bodies registered by
 * process id.
 */
public class TestEngine implements Closeable {

  /** The work of a process, run inside its execution. */
  public interface ProcessBody {
    void run(ExecutionTask task) throws Exception;
  }

  /**
   * The account name appears both in the directory paths written below and in the getAccountConfig
   * lookup, so the two always agree.
   */
  public static final String ACCOUNT = "acct";

  public final File containerDir;
  public final ContainerConfig config;
  public final AccountConfig account;
  public final TestFactory factory = new TestFactory();
  /**
   * Stays null until start() is called; close() checks for that.
   */
  public ExecutionManager manager;

  /**
   * Shared by every TestCallable the factory creates, since the inner callables look bodies up
   * here; a concurrent map lets registration and lookup happen on different threads.
   */
  private final Map<String, ProcessBody> _processes = new ConcurrentHashMap<>();
  /** Defined (DPP) properties per component id, given to the callable's loadDefinedPropertyComponent. */
  public final Map<String, List<ComponentPropertyStore.DPPConfig>> definedProperties = new ConcurrentHashMap<>();

  /**
   * Creates the container directory with the given settings (key, value pairs) besides the id.
   */
  public TestEngine(String... settings) throws IOException {
    // Each call makes a new temporary directory, and close() only stops the manager, so the
    // directory is left behind.
    this(Files.createTempDirectory("container").toFile(), settings);
  }

  public TestEngine(File containerDir, String... settings) throws IOException {
    this.containerDir = containerDir;
    // process() writes its component files into this directory, so it must exist before any
    // process is registered.
    new File(containerDir, "accounts/" + ACCOUNT + "/component").mkdirs();
    File propsFile = new File(containerDir, "container.properties");
    // An existing container.properties is kept as it is, so the settings are ignored when the
    // directory already has one.
    if (!propsFile.exists()) {
      Properties props = new Properties();
      props.setProperty("com.elsatia.container.id", "test-container");
      // Settings are read as key, value pairs: ("a", "1") sets a=1. An odd count fails on
      // settings[i + 1] with an ArrayIndexOutOfBoundsException.
      for (int i = 0; i < settings.length; i += 2) {
        props.setProperty(settings[i], settings[i + 1]);
      }
      try (OutputStream out = new FileOutputStream(propsFile)) {
        props.store(out, null);
      }
    }
    config = new ContainerConfig(containerDir);
    config.setStatus(ContainerStatus.RUNNING);
    account = config.getAccountConfig(ACCOUNT);
    ExecutionManager.createExecutionDirectories(account);
  }

  /** Registers a process (and its component file) under the given id. */
  public TestEngine process(String processId, ProcessBody body) throws IOException {
    // Registering an id again replaces its body and rewrites its component file.
    _processes.put(processId, body);
    Properties props = new Properties();
    props.setProperty("name", processId);
    props.setProperty("type", "process");
    // The deployment guid is derived from the id, so "p" gives "p-guid".
    props.setProperty("deploymentGuid", processId + "-guid");
    try (OutputStream out = new FileOutputStream(new File(containerDir, "accounts/" + ACCOUNT + "/component/" + processId + ".properties"))) {
      props.store(out, null);
    }
    return this;
  }

  /** Builds, registers and starts the execution manager, as the container does. */
  public ExecutionManager start() {
    manager = new ExecutionManager(config, factory).registerInstance();
    manager.start(true);
    return manager;
  }

  public ExecutionTaskConfig taskConfig(String processId) {
    return new ExecutionTaskConfig(account, processId, ExecutionTaskConfig.Source.USER, "dir");
  }

  /** Submits the process with returnResults and waits for its response. */
  public ExecutionResponse run(String processId) throws Exception {
    // Throws NullPointerException if start() was not called, and TimeoutException if no response
    // arrives within 60 seconds.
    return manager.submit(taskConfig(processId), true).get(60, TimeUnit.SECONDS);
  }

  @Override
  public void close() {
    // The manager is null when start() was never called, as in tests that only use the persistence
    // classes.
    if (manager != null) {
      manager.stop();
    }
  }

  /** The process engine's factory. */
  public class TestFactory implements ExecutionFactory {
    /**
     * Collects the responses passed to the recovery and failure hooks so tests can assert on them;
     * copy-on-write lists let a test read them while the manager adds.
     */
    public final List<ExecutionResponse> recovered = new CopyOnWriteArrayList<>();
    public final List<ExecutionResponse> failed = new CopyOnWriteArrayList<>();

    @Override
    public ExecutionDetails getExecutionDetails(ExecutionTaskConfig config, AccountConfig accountConfig) {
      return new ExecutionDetails(config.getComponentId(), true, Workload.GENERAL, false);
    }

    @Override
    public ExecutionCallable createExecution(ExecutionTaskConfig config, AccountConfig accountConfig,
                                             ExecutionCallable entrypointCallable) {
      // The entrypoint callable is ignored. Each execution gets a new callable bound to the
      // component id, which is the process id given to taskConfig().
      return new TestCallable(config.getComponentId());
    }

    @Override
    public void handleFailedExecution(ExecutionSubmission submission, ExecutionResponse response) {
      failed.add(response);
    }

    @Override
    public void recoverAbortedExecutionDocuments(ExecutionTaskConfig task, AccountConfig accountConfig,
                                                 ExecutionResponse response) {
      recovered.add(response);
    }

    /**
     * This hook and the next two do nothing.
     */
    @Override
    public void handleFailedWorker(AccountConfig accountConfig, String crParamName) {
    }

    @Override
    public void handleEnqueuedExecution(ExecutionSubmission submission, ExecutionRecord record) {
    }

    @Override
    public void instantPurgeTempData(PersistenceConfig persistenceConfig) {
    }
  }

  /** Runs a registered process body and sets the record's final status, as a process engine does. */
  public class TestCallable implements ExecutionCallable {
    private final String _processId;
    private final Map<Object, Closeable> _cache = new HashMap<>();

    TestCallable(String processId) {
      _processId = processId;
    }

    @Override
    public Object call() {
      // call() takes no arguments, so the running task comes from the manager.
      ExecutionTask task = ExecutionManager.getCurrent();
      ExecutionRecord record = task.getRecord();
      try {
        // An id with no registered body gives a NullPointerException here, which the catch below
        // turns into an ERROR record.
        _processes.get(_processId).run(task);
        record.setStatus(ExecutionRecord.Status.COMPLETE);
      } catch (Throwable e) {
        record.setStatus(ExecutionRecord.Status.ERROR);
        record.setError(e);
        // Tests read this failure back through the response's getThrown().
        task.getExecutionResponse().setFailure(e);
      } finally {
        // The finally block sets the times on success and on failure alike; a start time of 1000
        // and an end time of 1250 give an elapsed time of 250.
        long endTime = System.currentTimeMillis();
        record.setEndTime(endTime);
        record.setElapsedTime(endTime - task.getStartTime());
      }
      // The outcome is carried by the record and the response, not by the return value.
      return null;
    }

    @Override
    public String getName() {
      return _processId;
    }

    @Override
    public PrimaryComponent getPrimaryComponent() {
      return null;
    }

    @Override
    public Component getComponent() {
      return null;
    }

    @Override
    public boolean isAllowSimultaneous() {
      // Returning true lets the same process run in several executions at once.
      return true;
    }

    @Override
    public Properties getOverrideProperties() {
      // A new empty Properties is returned on each call, so there are no overrides.
      return new Properties();
    }

    @Override
    public ExecutionLogger createBaseLogger() {
      return new ExecutionLogger();
    }

    @Override
    public boolean isRequireSharedData(ExecutionTask task, boolean entrypoint) {
      return false;
    }

    @Override
    public ExecutionOriginalDocumentTracker createDocumentTracker() {
      return null;
    }

    @Override
    public OverrideHandler createOverrideHandler() {
      return null;
    }

    @Override
    public int getCurrentStepNumber() {
      return 0;
    }

    @Override
    public ExecutionDynamicDataSource getDynamicDataSource() {
      return null;
    }

    @Override
    public void configureFunctionExecutor(FunctionLoader loader) {
    }

    /**
     * Returns the same map on every call for this callable.
     */
    @Override
    public Map<Object, Closeable> getExecutionCache() {
      return _cache;
    }

    @Override
    public void stop(ExecutionRecord executionRecord) {
    }

    @Override
    public List<ComponentPropertyStore.DPPConfig> loadDefinedPropertyComponent(String componentId) {
      // An unknown id gets a new empty list, which is not stored in the map.
      return definedProperties.getOrDefault(componentId, new ArrayList<>());
    }

    @Override
    public void handleHardError(Throwable t) {
    }

    @Override
    public void handleChildError(ExecutionResponse execResponse) {
    }

    @Override
    public void handleClosingChildResults(List<ExecutionResponse> childExecutionResponseList) {
    }

    @Override
    public String getRuntimeExecutionProperty(String runtimePropKey) {
      // Echoes the key with a prefix, so "x" gives "runtime:x" and a test can see which key was
      // asked for.
      return "runtime:" + runtimePropKey;
    }

    @Override
    public void close() {
    }
  }
}
