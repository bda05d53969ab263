/*
 * Runs Groovy process scripts through the execution manager from the command line and prints their
 * outcomes. main builds the container and account configuration, creates the execution
 * directories, and starts a manager built with ScriptExecutionFactory. It then submits each
 * process id and waits for each result, so processes run one after another, and finally prints the
 * manager's stats. The factory maps a component id to a script file in the processes folder.
 * ScriptCallable reads that script, runs it through the current task's script executor, and writes
 * status, error and timing onto the task's record.
 */
package com.elsatia.example;

import com.elsatia.component.PrimaryComponent;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerStatus;
import com.elsatia.container.config.PersistenceConfig;
import com.elsatia.execution.ComponentPropertyStore;
import com.elsatia.execution.ExecutionCallable;
import com.elsatia.execution.ExecutionDetails;
import com.elsatia.execution.ExecutionDynamicDataSource;
import com.elsatia.execution.ExecutionDynamicDataSourceImpl;
import com.elsatia.execution.ExecutionFactory;
import com.elsatia.execution.ExecutionLogger;
import com.elsatia.execution.ExecutionManager;
import com.elsatia.execution.ExecutionOriginalDocumentTracker;
import com.elsatia.execution.ExecutionRecord;
import com.elsatia.execution.ExecutionResponse;
import com.elsatia.execution.ExecutionSubmission;
import com.elsatia.execution.ExecutionTask;
import com.elsatia.execution.ExecutionTaskConfig;
import com.elsatia.execution.OverrideHandler;
import com.elsatia.execution.Workload;
import com.elsatia.execution.management.ExecutionStatsBean;
import com.elsatia.execution.ScriptExecutor;
import com.elsatia.model.platform.Component;
import com.elsatia.transform.function.FunctionLoader;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

/**
 * The short example: it does the part of the container that embeds the engine. It builds the
 * container configuration of a container directory, hands the engine an execution factory whose
 * processes are Groovy scripts (<code>&lt;container&gt;/processes/&lt;processId&gt;.groovy</code>),
 * starts the execution manager, runs each process given on the command line and prints the results.
 * <p>
 * Usage: <code>ExampleRunner &lt;containerDir&gt; &lt;accountId&gt; [processId ...]</code>
 */
public class ExampleRunner {

  /**
   * args[0] is the container directory, args[1] the account id and any further arguments are
   * process ids; fewer than two arguments fails with ArrayIndexOutOfBoundsException before
   * anything starts.
   */
  public static void main(String[] args) throws Exception {
    ContainerConfig config = new ContainerConfig(new File(args[0]));
    config.setStatus(ContainerStatus.RUNNING);
    AccountConfig account = config.getAccountConfig(args[1]);
    // The account's execution directories are created before the manager is constructed and
    // started.
    ExecutionManager.createExecutionDirectories(account);
    ExecutionManager manager = new ExecutionManager(config,
        new ScriptExecutionFactory(new File(args[0], "processes"))).registerInstance();
    manager.start(true);
    try {
      // Starts at index 2 to skip the directory and account arguments; with exactly two arguments
      // no process runs, but the stats are still printed.
      for (int i = 2; i < args.length; i++) {
        ExecutionTaskConfig taskConfig = new ExecutionTaskConfig(account, args[i], ExecutionTaskConfig.Source.USER, "processes");
        Future<ExecutionResponse> future = manager.submit(taskConfig, true);
        // get() blocks until this execution finishes, so submissions never overlap; if it throws,
        // the loop ends and the finally block still stops the manager.
        ExecutionResponse response = future.get();
        ExecutionRecord record = response.getRecord();
        // The error part is printed only when the record holds an error.
        System.out.println("execution " + record.getId() + " of " + args[i] + ": " + response.getStatus()
            + (record.getError() == null ? "" : " (" + record.getError() + ")"));
      }
      ExecutionStatsBean stats = manager.getStats();
      System.out.println("stats: " + stats.getLocalExecutionCount() + " executions by source "
          + stats.getLocalExecutionCountsBySource() + ", " + stats.getLocalExecutionTime() + " ms, "
          + stats.getDiscardedExecutionCount() + " discarded");
    } finally {
      // Runs in finally, so the reason is set and the manager stopped even when a submission
      // throws.
      config.setShutdownReason("the example has run its processes");
      manager.stop();
    }
  }

  /**
   * The process engine's part: each process id is a Groovy script file.
   */
  static class ScriptExecutionFactory implements ExecutionFactory {
    private final File _processDir;

    ScriptExecutionFactory(File processDir) {
      _processDir = processDir;
    }

    @Override
    public ExecutionDetails getExecutionDetails(ExecutionTaskConfig config, AccountConfig accountConfig) {
      // Every task gets the same details apart from its component id, all with the GENERAL
      // workload.
      return new ExecutionDetails(config.getComponentId(), true, Workload.GENERAL, false);
    }

    @Override
    public ExecutionCallable createExecution(ExecutionTaskConfig config, AccountConfig accountConfig,
                                             ExecutionCallable entrypointCallable) {
      // With processDir /c/processes and component id orders this gives
      // /c/processes/orders.groovy; existence is not checked here, so a missing script fails in
      // call() and is recorded as ERROR.
      return new ScriptCallable(new File(_processDir, config.getComponentId() + ".groovy"));
    }

    @Override
    public void handleFailedExecution(ExecutionSubmission submission, ExecutionResponse response) {
    }

    @Override
    public void recoverAbortedExecutionDocuments(ExecutionTaskConfig task, AccountConfig accountConfig,
                                                 ExecutionResponse response) {
    }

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

  /**
   * Runs one process script through the task's script executor and sets the record's final status.
   */
  static class ScriptCallable implements ExecutionCallable {
    private final File _script;
    /**
     * Each createExecution builds a new callable, so this cache and the data source below belong
     * to a single execution.
     */
    private final Map<Object, Closeable> _cache = new HashMap<>();
    private final ExecutionDynamicDataSource _dynamicDataSource = new ExecutionDynamicDataSourceImpl();

    ScriptCallable(File script) {
      _script = script;
    }

    @Override
    public Object call() throws Exception {
      // The callable holds no task reference, so it asks the manager for the task it is currently
      // running.
      ExecutionTask task = ExecutionManager.getCurrent();
      ExecutionRecord record = task.getRecord();
      try {
        String script = new String(Files.readAllBytes(_script.toPath()), StandardCharsets.UTF_8);
        ScriptExecutor executor = task.getScriptExecutor("groovy", script, true);
        // The bindings are added before execute() so the script can use them as the variables log
        // and processId.
        executor.getEngine().put("log", task.getBaseLogger());
        executor.getEngine().put("processId", task.getProcessId());
        executor.execute();
        // COMPLETE is set only when execute() returns without throwing.
        record.setStatus(ExecutionRecord.Status.COMPLETE);
      } catch (Exception e) {
        record.setStatus(ExecutionRecord.Status.ERROR);
        record.setError(e);
        task.getExecutionResponse().setFailure(e);
      } finally {
        // Timing is recorded on success and on failure: a task started at 1000 and ending at 1250
        // gets elapsed time 250 ms.
        long endTime = System.currentTimeMillis();
        record.setEndTime(endTime);
        record.setElapsedTime(endTime - task.getStartTime());
      }
      // The outcome travels in the record and response, not in the return value.
      return null;
    }

    @Override
    public String getName() {
      // The name is the script file name, such as orders.groovy.
      return _script.getName();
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
      // Several executions of the same script may run at once.
      return true;
    }

    @Override
    public Properties getOverrideProperties() {
      // A fresh empty Properties is returned on every call.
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
      return _dynamicDataSource;
    }

    @Override
    public void configureFunctionExecutor(FunctionLoader loader) {
    }

    @Override
    public Map<Object, Closeable> getExecutionCache() {
      return _cache;
    }

    @Override
    public void stop(ExecutionRecord executionRecord) {
    }

    @Override
    public List<ComponentPropertyStore.DPPConfig> loadDefinedPropertyComponent(String componentId) {
      return Collections.emptyList();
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
      return null;
    }

    @Override
    public void close() {
    }
  }
}
