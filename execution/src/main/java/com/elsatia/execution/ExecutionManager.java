package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerStatus;
import com.elsatia.container.config.DelegatePersistenceConfig;
import com.elsatia.container.config.FullPersistenceConfig;
import com.elsatia.container.config.InvalidAccountException;
import com.elsatia.container.config.ParallelAccountInitializer;
import com.elsatia.container.config.PersistenceConfig;
import com.elsatia.container.config.PersistenceConfigType;
import com.elsatia.container.config.PersistenceHoldability;
import com.elsatia.container.config.lifecycle.WorkHandler;
import com.elsatia.container.config.management.ManagementUtil;
import com.elsatia.container.config.quota.LongQuota;
import com.elsatia.execution.management.ExecutionManagerMXBean;
import com.elsatia.execution.management.ExecutionQueueStatsBean;
import com.elsatia.execution.management.ExecutionStatsBean;
import com.elsatia.execution.persistence.ExecutionHistoryPersistenceManager;
import com.elsatia.schedule.ScheduleEntry;
import com.elsatia.schedule.ScheduleGroup;
import com.elsatia.schedule.ScheduleTime;
import com.elsatia.schedule.Scheduler;
import com.elsatia.util.ExecutorUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.management.Service;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The engine that executes all execution processes, including standalone
 * processes, schedules, web services, queues, and listeners with triggered processes.
 * For now, it also executes "nested" subprocesses.
 * 
 * In general, only one global instance of this class is registered per container.
 * 
 */
public final class ExecutionManager implements ExecutionManagerMXBean, Service, WorkHandler {

	private static final Logger LOG = Logger.getLogger("com.elsatia.execution");

	/**
	 * The name under which the execution manager service is registered.
	 */
	public static final String SERVICE_NAME = "ExecutionManager";

	// Folder constants ...
	
	private static final String DEFAULT_CURRENT_DIRECTORY = "current";
	private static final String DEFAULT_ERROR_DIRECTORY = "error";
	private static final String DEFAULT_RECOVERY_DIRECTORY = "recovery";
	private static final String DEFAULT_HISTORY_DIRECTORY = "history";
	/**
	 * The default keep alive time for the cached thread pool.
	 */
	public static final long DEFAULT_TPOOL_KEEP_ALIVE_TIME = TimeUnit.MINUTES.toMillis(1);
	
	
	/**
	 * Approximate interval (minutes) in which to run the
	 * execution time average logic.
	 */
	private static final long EXEC_AVG_OCCUR_SCHEDULE = 5;
	/**
	 * If the container is configured to kill hung executions, they must exceed
	 * this number of milliseconds to be considered "hung".
	 */
	private static final String MAX_EXECUTION_TIME_PROP = "com.elsatia.container.maxExecutionTime";

	/**
	 * Must equal the length of the string from ContainerConfig.formatDateDirectory, because
	 * getDateDirectory cuts the id's suffix by this count alone.
	 */
	private static final int EXECID_DATE_STR_LEN = 10;

	private static final int DEFAULT_MAX_ACCOUNT_RECOVER_THREADS = 50;
	
	/**
	 * A comparator which sorts ExecutionInfo objects from the shortest (oldest)
	 * start time to longest.
	 */
	public static final Comparator<ExecutionInfo> OLDEST_COMPARATOR = new Comparator<ExecutionInfo>() {
		@Override
		public int compare(ExecutionInfo e1, ExecutionInfo e2) {
			long t1 = e1.getStartTime(), t2 = e2.getStartTime();
			// Start times are compared explicitly rather than by subtraction, which could
			// overflow.
			if (t1 != t2) {
				return t1 < t2 ? -1 : 1;
			}
			// break any ties with a string comparison
			return e1.getExecutionId().compareTo(e2.getExecutionId());
		}
	};

	/**
	 * The interval on which our housecleaning tasks should run.
	 */
	private static final ScheduleTime INTERNAL_EXEC_MAINT_SCHEDULE = new ScheduleTime()
			.setMinutes(new Integer[] { 12, 27, 42, 57 });

	/**
	 * The same group name is used to add the schedule in start() and to remove it in stop().
	 */
	private static final String INTERNAL_EXEC_MAINT_GROUP = "internal-exec-maintenance";

	/**
	 * The current executing task, or null. Set in the ExecutionCallable's context,
	 * but also set in any nested callables in the current thread.
	 */
	private static final ThreadLocal<ExecutionTask> _task = new ThreadLocal<ExecutionTask>();


	/**
	 * @see #getUtilityExecutor()
	 */
	private static ScheduledExecutorService UTIL_EXECUTOR;


	private final ContainerConfig _config;

	/**
	 * Thread pool for local process executions.
	 */
	private final ExecutorService _localExecutor;

	private final NestedExecutionForker _nestedForker;

	/**
	 * The factory used to actually create executions.
	 */
	private final ExecutionFactory _factory; // TODO move up to forkers?

	/**
	 * The runner for queueing, assigning, and running executions.
	 */
	private final ExecutionForker _forker;

	/**
	 * Written in start() and read later by the maintenance tasks.
	 */
	private boolean _recoverCurrentExecutions;

	private final AtomicBoolean _running = new AtomicBoolean();

	/**
	 * Volatile so that getStatus() reads the latest value without taking the lock held by start()
	 * and stop().
	 */
	private volatile ContainerStatus _status = ContainerStatus.INITIALIZING;
	
	private final ExecutionAverageRunner _execAvgRunner;
	
	private ScheduledFuture<?> _execAvgFuture;
	
	/**
	 * Instantiates execution manager for local thread pool executor and local execute.
	 */
	public ExecutionManager(ContainerConfig config, ExecutionFactory factory) {
		this(config, factory, null);
	}

	/**
	 * @param forker optional new forker implementation, for
	 *  testing or advanced integrations. By default, a
	 *  {@link ThreadedExecutionForker} is used.
	 */
	public ExecutionManager(ContainerConfig config, ExecutionFactory factory, ExecutionForker forker) {
		this(config, factory, forker, DEFAULT_TPOOL_KEEP_ALIVE_TIME);
	}

	/**
	 * @param forker optional new forker implementation, for
	 *  testing or advanced integrations. By default, a
	 *  {@link ThreadedExecutionForker} is used.
	 * @param tpoolKeepAliveTime keep alive time for cached thread pool
	 */
	public ExecutionManager(ContainerConfig config, ExecutionFactory factory, ExecutionForker forker,
			long tpoolKeepAliveTime) {
		this(config, factory, forker, tpoolKeepAliveTime, null);
	}

	/**
	 * @param forker optional new forker implementation, for
	 *  testing or advanced integrations. By default, a
	 *  {@link ThreadedExecutionForker} is used.
	 * @param tpoolKeepAliveTime keep alive time for cached thread pool
	 * @param tpoolGroup thread group under which to create threads
	 */
	public ExecutionManager(ContainerConfig config, ExecutionFactory factory, ExecutionForker forker,
			long tpoolKeepAliveTime, ThreadGroup tpoolGroup) {
		_config = config;
		_factory = factory;
		_localExecutor = ExecutorUtil.newCachedThreadPool(
			ExecutorUtil.namedPoolThreadFactory("LocalProcessExec", tpoolGroup), tpoolKeepAliveTime, TimeUnit.MILLISECONDS);
		_nestedForker = new NestedExecutionForker(_config, _localExecutor);
		// The default forker is used only when none is supplied.
		_forker = forker != null ? forker : new ThreadedExecutionForker(_config, new ExecutionTaskTracker(_config));
		_execAvgRunner = new ExecutionAverageRunner();
	}

	/**
	 * Returns the service name.
	 */
	public String getName() {
		return SERVICE_NAME;
	}

	/**
	 * @see com.elsatia.util.management.Service#getStatus()
	 */
	public ContainerStatus getStatus() {
		return _status;
	}

	/**
	 * Returns the task type that this manager executes: remote when the container
	 * forks process executions, otherwise local.
	 */
	public WorkHandler.TaskType getTaskType() {
		// Forking mode hands executions to separate processes, so the work counts as remote.
		return _config.isForkingProcessExecutionMode() ? WorkHandler.TaskType.REMOTE : WorkHandler.TaskType.LOCAL;
	}

	/**
	 * Registers the service under the {@link #SERVICE_NAME} and also as a lifecycle handler.
	 * 
	 * @return this object instance so calls can be chained
	 */
	public ExecutionManager registerInstance() {
		ManagementUtil.checkControlPermission();
		_config.getServiceRegistry().register(this);
		_config.addLifecycleHandler(this);
		return this;
	}

	/**
	 * Retrieves the singleton instance for this container, or null if no singleton
	 * has been registered.
	 */
	public static ExecutionManager getInstance(ContainerConfig config) {
		return (ExecutionManager) config.getService(SERVICE_NAME);
	}

	@Override
	public int getLocalExecutionCount() {
		return _forker.getLocalExecutionEstimatedCount();
	}

	@Override
	public int getLocalExecutionCount(String accountId) {
		return _forker.getLocalExecutionCount(_config.getAccountConfig(accountId));
	}

	@Override
	public ExecutionStatsBean getStats() {
		return _forker.getLocalStats();
	}

	@Override
	public void resetStats() {
		ManagementUtil.checkControlPermission();
		_forker.resetLocalStats();
	}

	@Override
	public List<ExecutionInfo> getLocalExecutions() {
		return _forker.getLocalExecutions();
	}

	public List<ExecutionInfo> getLocalTasks() {
		return getLocalExecutions();
	}

	@Override
	public int getMaxRunningExecutions() {
		return _forker.getMaxRunningExecutions();
	}

	@Override
	public void setMaxRunningExecutions(int newMaxRunningExecutions) {
		ManagementUtil.checkControlPermission();
		_forker.setMaxRunningExecutions(newMaxRunningExecutions);
	}

	@Override
	public int getMaxQueuedExecutions() {
		return _forker.getMaxQueuedExecutions();
	}

	@Override
	public void setMaxQueuedExecutions(int newMaxQueuedExecutions) {
		ManagementUtil.checkControlPermission();
		_forker.setMaxQueuedExecutions(newMaxQueuedExecutions);
	}

	@Override
	public long getQueuedExecutionTimeout() {
		return _forker.getQueuedExecutionTimeout();
	}

	@Override
	public void setQueuedExecutionTimeout(long newQueuedExecutionTimeout) {
		ManagementUtil.checkControlPermission();
		_forker.setQueuedExecutionTimeout(newQueuedExecutionTimeout);
	}

	@Override
	public int getQueuedExecutionCount() {
		return _forker.getQueuedExecutionCount();
	}

	@Override
	public int getQueuedExecutionEstimatedCount() {
		return _forker.getQueuedExecutionEstimatedCount();
	}
	
	@Override
	public int getRunningExecutionCount() {
		return _forker.getRunningExecutionCount();
	}

	@Override
	public int getRunningExecutionEstimatedCount() {
		return _forker.getRunningExecutionEstimatedCount();
	}
	
	@Override
	public ExecutionQueueStatsBean getExecutionQueueStats() {
		return _forker.getExecutionQueueStats();
	}

	@Override
	public void resetExecutionQueueStats() {
		ManagementUtil.checkControlPermission();
		_forker.resetExecutionQueueStats();
	}

	@Override
	public List<ExecutionInfo> findOldestLocalExecutions(int numExecs) {
		// Zero or negative counts are rejected before any list is built.
		if (numExecs <= 0) {
			throw new IllegalArgumentException("numExecs must be > 0");
		}
		// limit size so we don't just drain memory
		List<ExecutionInfo> oldestExecs = ManagementUtil.createTopNList(OLDEST_COMPARATOR, numExecs);
		oldestExecs.addAll(getLocalExecutions());
		return oldestExecs;
	}

	/**
	 * @see #cancelExecution(String, String)
	 */
	@Override
	public boolean cancelExecution(String executionId) {
		return cancelExecution(executionId, null);
	}

	/**
	 * Attempts to cancel a running execution by forwarding the call to the local or
	 * remote location. Returns whether a task was cancelled.
	 */
	@Override
	public boolean cancelExecution(String executionId, String reason) {
		ManagementUtil.checkControlPermission();
		return _forker.cancelExecution(executionId, reason, null);
	}

	public boolean cancelExecution(String executionId, String reason, ExecutionLocation executionDetails) {
		ManagementUtil.checkControlPermission();
		return _forker.cancelExecution(executionId, reason, executionDetails);
	}

	/**
	 * @see #cancelLocalExecution(String, String)
	 */
	@Override
	public boolean cancelLocalExecution(String executionId) {
		return cancelLocalExecution(executionId, null);
	}

	/**
	 * Attempts to cancel a running execution in the local process. Returns whether
	 * a task was cancelled.
	 */
	@Override
	public boolean cancelLocalExecution(String executionId, String reason) {
		ManagementUtil.checkControlPermission();
		return _forker.cancelLocalExecution(executionId, reason, null);
	}

	public boolean cancelLocalExecution(String executionId, String reason, ExecutionLocation executionDetails) {
		ManagementUtil.checkControlPermission();
		return _forker.cancelLocalExecution(executionId, reason, executionDetails);
	}

	@Override
	public void cancelExecutions(String accountId, String reason) {
		ManagementUtil.checkControlPermission();
		AccountConfig account = _config.getAccountConfig(accountId);
		_forker.cancelExecutions(account, reason);
	}

	@Override
	public int getLocalRunningWorkersCount() {
		return _forker.getLocalRunningWorkersCount();
	}

	@Override
	public boolean stopWorker(String workerId, String reason) {
		return stopWorker(workerId, reason, null);
	}

	public boolean stopWorker(String workerId, String reason, ExecutionLocation workerDetails) {
		ManagementUtil.checkControlPermission();
		return _forker.stopWorker(workerId, reason, workerDetails);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean stopWorker(String workerId) {
		return stopWorker(workerId, (String) null);
	}

	/**
	 * @see #cancelLocalExecution(String, String)
	 */
	@Override
	public void cancelLocalExecutions(String accountId, String reason) {
		ManagementUtil.checkControlPermission();
		AccountConfig account = _config.getAccountConfig(accountId);
		_forker.cancelLocalExecutions(account, reason);
	}

	public synchronized void start(boolean recoverCurrentExecutions) {
		ManagementUtil.checkControlPermission();
		if (_status == ContainerStatus.RUNNING) {
			return;
		}
		// Only the INITIALIZING state may start. Once stopped, the manager cannot run again.
		if (_status != ContainerStatus.INITIALIZING) {
			throw new IllegalStateException("ExecutionManager cannot be restarted");
		}
		// The forker is initialized before recovery and started only after it. Recovered entries
		// are therefore handed over before the forker begins normal processing.
		_forker.init(this, _localExecutor);
		_recoverCurrentExecutions = recoverCurrentExecutions;
		if (recoverCurrentExecutions) {
			recoverCurrentExecutions();
		}
		_forker.start();
		// The first average is computed after one full interval (five minutes), not immediately.
		_execAvgFuture = getUtilityExecutor().scheduleAtFixedRate(_execAvgRunner, EXEC_AVG_OCCUR_SCHEDULE, EXEC_AVG_OCCUR_SCHEDULE, TimeUnit.MINUTES);

		Scheduler scheduler = Scheduler.getInstance(_config);
		if (scheduler != null) {
			scheduler.addScheduleGroup(new ScheduleGroup(INTERNAL_EXEC_MAINT_GROUP, null, true)
					.addEntry(new ScheduleEntry(new Runnable() {
						@Override
						public void run() {
							ExecutionManager.this.runMaintenanceTasks();
						}
					}, INTERNAL_EXEC_MAINT_SCHEDULE)));
		}
		// RUNNING is set last, so a failure in any earlier step leaves the status INITIALIZING.
		_status = ContainerStatus.RUNNING;
	}

	public synchronized void stop() {
		ManagementUtil.checkControlPermission();
		if (_status == ContainerStatus.STOPPED) {
			return;
		}
		// Status is set first so that a repeated stop() returns early, and getStatus() reports
		// STOPPED while shutdown proceeds.
		_status = ContainerStatus.STOPPED;
		Scheduler scheduler = Scheduler.getInstance(_config);
		if (scheduler != null) {
			scheduler.removeScheduleGroup(INTERNAL_EXEC_MAINT_GROUP, null);
		}
		if (_execAvgFuture != null) {
			// Interrupts a run already in progress. The shared utility executor itself is never
			// shut down here.
			_execAvgFuture.cancel(true);
		}
		// New submissions to the local pool are refused before the forkers stop. The bounded wait
		// of 30 seconds for running tasks comes after both forkers have stopped.
		_localExecutor.shutdown();

		_forker.stop();
		_nestedForker.stop();
		ExecutorUtil.shutdown(_localExecutor, 30L * 1000, TimeUnit.MILLISECONDS, LOG);
	}

	public void startAccountServices(AccountConfig accountConfig) {
		_forker.startAccountServices(accountConfig);
	}

	public static ExecutionTask getCurrent() {
		return _task.get();
	}

	/**
	 * Creates a nested execution task for the given subprocess.
	 * 
	 * @param parentTask the parent's execution task
	 * @param childComponentId the identifier of the child process to execute
	 * @param startData the executing process's data, or null
	 * @param overrideProperties parameters that will be inherited in the child process as
	 *  well as any properties inherited from the parent, or null
	 * @param executionMode the execution mode to use, or null to default to the parent
	 *  process's execution mode
	 * @param trackedExecutionId the top-level execution identifier, or null to use the parent's
	 *  top-level execution id
	 * @param details details, or null to use defaults
	 * @return a created {@link ExecutionTask}
	 */
	public ExecutionTask createNestedExecution(ExecutionTask parentTask, String childComponentId, Object startData, Properties overrideProperties, ExecutionMode executionMode, String trackedExecutionId, ExecutionDetails details) {
		return createNestedExecution(parentTask, childComponentId, startData, overrideProperties, executionMode, trackedExecutionId, null, details);
	}

	/**
	 * Creates a nested execution task for the given subprocess. The task runs
	 * with local-only distribution.
	 * 
	 * @param parentTask the parent's execution task
	 * @param childComponentId the identifier of the child process to execute
	 * @param startData the executing process's data, or null
	 * @param overrideProperties parameters that will be inherited in the child process as
	 *  well as any properties inherited from the parent, or null
	 * @param executionMode the execution mode to use, or null to default to the parent
	 *  process's execution mode
	 * @param trackedExecutionId the top-level execution identifier, or null to use the parent's
	 *  top-level execution id
	 * @param childDirectory the directory to use for the process resources, or null to use
	 * 	the parent's directory
	 * @param details details, or null to use defaults; this must represent the child details
	 * @return a created {@link ExecutionTask}
	 */
	public ExecutionTask createNestedExecution(ExecutionTask parentTask, String childComponentId, Object startData, Properties overrideProperties, ExecutionMode executionMode, String trackedExecutionId, String childDirectory, ExecutionDetails details) {
		ExecutionTaskConfig taskConfig = new ExecutionTaskConfig(parentTask, childComponentId, ExecutionTaskConfig.Source.NESTED, trackedExecutionId, childDirectory);
		taskConfig.setExecutionDetails(details);
		// A null mode falls back to the parent task's behavior mode.
		taskConfig.setExecutionMode(executionMode != null ? executionMode : parentTask.getBehavior().getMode());
		taskConfig.setTestSessionId(parentTask.getTestSessionId());
		taskConfig.setProperties(overrideProperties);
		taskConfig.setStartData(startData);
		// Nested executions always run in this process, whatever the parent's distribution.
		taskConfig.setDistributionMode(DistributionMode.LOCAL_ONLY);

		// sanity check the nested task configuration
		validateTaskConfig(taskConfig, _config, false);
		
		return createExecution(taskConfig, parentTask, _config.getAccountConfig(taskConfig.getAccountId()), ExecutionForker.ResponseMode.NONE);
	}

	ExecutionTask createLocalExecution(ExecutionTaskConfig taskConfig, AccountConfig accountConfig, ExecutionForker.ResponseMode responseMode) {
		return createExecution(taskConfig, null, accountConfig, responseMode);
	}

	private ExecutionTask createExecution(ExecutionTaskConfig taskConfig, ExecutionTask parentTask, AccountConfig accountConfig, ExecutionForker.ResponseMode responseMode) {
		// Low-latency workloads skip creating a persistence location for the execution.
		if (!taskConfig.getBehavior().getWorkload().isLowLatency()) {
			createTaskDirectories(accountConfig, taskConfig);
		}

		ExecutionCallable parentCallable = parentTask != null ? parentTask.getCallable() : null;
		ExecutionCallable executionCallable = _factory.createExecution(taskConfig, accountConfig, parentCallable);
		// The factory must return a callable; a null result fails here instead of producing a task
		// that cannot run.
		if (executionCallable == null) {
			throw new IllegalStateException("Factory created no callable");
		}
		
		return new ExecutionTask(accountConfig, executionCallable, taskConfig, parentTask, responseMode);
	}

	/**
	 * Creates an execution task that will be actively executing within
	 * a callable that lives in this execution task.
	 */
	public static ExecutionTask createCurrentExecution(AccountConfig accountConfig, String componentId, String directory, Object startData) {
		return createCurrentNestedExecution(accountConfig, componentId, directory, startData, null);
	}

	/**
	 * Creates an execution task that will be actively executing within
	 * a callable that lives in this execution task.
	 */
	public static ExecutionTask createCurrentTestExecution(AccountConfig accountConfig, String componentId, String directory, Object startData, ExecutionTask parentTask) {
		return createCurrentNestedExecution(accountConfig, componentId, directory, startData, parentTask, ExecutionMode.TEST);
	}

	/**
	 * Launches a current execution.
	 */
	static ExecutionTask createCurrentNestedExecution(AccountConfig accountConfig, String componentId, String directory, Object startData, ExecutionTask parentTask) {
		return createCurrentNestedExecution(accountConfig, componentId, directory, startData, parentTask, null);
	}

	/**
	 * Launches a current execution.
	 */
	static ExecutionTask createCurrentNestedExecution(AccountConfig accountConfig, String componentId, String directory, Object startData, ExecutionTask parentTask, ExecutionMode mode) {
		ExecutionManager manager = getInstance(accountConfig.getContainerConfig());
		// Without a parent the task is built from the account and the given directory. With a
		// parent it inherits from the parent and is tracked under the parent's top-level execution
		// id, and the directory argument is not used.
		ExecutionTaskConfig taskConfig = parentTask == null
			? new ExecutionTaskConfig(accountConfig, componentId, ExecutionTaskConfig.Source.NESTED, directory)
			: new ExecutionTaskConfig(parentTask, componentId, ExecutionTaskConfig.Source.NESTED, parentTask.getTopLevelExecutionId());
		taskConfig.setStartData(startData);
		if (mode != null) {
			taskConfig.setExecutionMode(mode);
		}
		// Starts from an empty property set, so no override properties are applied.
		taskConfig.setProperties(new Properties());
		validateTaskConfig(taskConfig, accountConfig.getContainerConfig(), false);
		ExecutionTask newTask = manager.createExecution(taskConfig, parentTask, accountConfig, ExecutionForker.ResponseMode.NONE);
		// Replaces this thread's current task without saving it. A caller that needs the parent
		// afterwards must take it with popCurrent() first.
		ExecutionManager.setCurrent(newTask);
		return newTask;
	}

	/**
	 * Launches a top-level execution.
	 * This method submits and forgets (ignores the results).
	 */
	public void submit(ExecutionTaskConfig taskConfig) {
		submit(taskConfig, false);
	}

	/**
	 * Launches a top-level execution.
	 * Calls to {@link Future#get()} will block until the process
	 * completes.
	 */
	public Future<ExecutionResponse> submit(ExecutionTaskConfig taskConfig, boolean returnResults) {
		// Declared outside the try, so a failure response built in the catch may carry a null
		// account if validation or the lookup threw.
		AccountConfig accountConfig = null;
		try {
			// Top-level submissions must have a submittable source. Nested creation passes false
			// and skips that check.
			validateTaskConfig(taskConfig, _config, true);
			accountConfig = _config.getAccountConfig(taskConfig.getAccountId());
			return _forker.submit(taskConfig, accountConfig, taskConfig.getBehavior().getResponseMode(returnResults));
		} catch (Throwable t) { // including container overloaded
			if (!returnResults) {
				LOG.log(Level.SEVERE, "Failed submitting process " + taskConfig, t);
				return null;
			}
			return createFinishedFuture(ExecutionResponse.createFailure(t, taskConfig, accountConfig));
		}
	}

	/**
	 * Reports an execution failure for a task that was never submitted.
	 */
	public Future<ExecutionResponse> failNeverSubmitted(ExecutionTaskConfig taskConfig, Throwable t) {
		validateTaskConfig(taskConfig, _config, true);
		AccountConfig accountConfig = _config.getAccountConfig(taskConfig.getAccountId());
		
		/* Factory needs both submission and details, so ensure the execution details exist. */
		ExecutionDetails executionDetails = taskConfig.getExecutionDetailsIfAvailable();
		// The factory's failure handling needs details, so minimal ones are built from the task
		// config when none were loaded.
		if(executionDetails == null) {
			executionDetails = new ExecutionDetails(taskConfig.getName(), taskConfig.getBehavior().isAlwaysSimultaneous(), taskConfig.getBehavior().getWorkload(), false);
			taskConfig.setExecutionDetails(executionDetails);
		}
		ExecutionSubmission taskSubmission = new ExecutionSubmission(taskConfig, executionDetails, _config.getLocalHostId(), accountConfig, ExecutionForker.ResponseMode.NONE, null);
		// Marks the submission as discarded before it ever ran, for the factory's failure
		// handling.
		taskSubmission.setDiscardedBeforeExecute(true);

		ExecutionResponse executionResponse = ExecutionResponse.createFailure(t, taskConfig, accountConfig);
		handleFailedExecution(taskSubmission, executionResponse);
		// The returned future holds its own failure response, built from the same throwable, task
		// config and account as the one passed to the handler.
		return createFinishedFuture(ExecutionResponse.createFailure(t, taskConfig, accountConfig));
	}

	ExecutionFuture executeNestedSynchronous(ExecutionTask newTask) {
		return _nestedForker.submitSynchronous(newTask);
	}

	ExecutionFuture executeNestedAsynchronous(ExecutionTask newTask) {
		return _nestedForker.submitAsynchronous(newTask);
	}

	boolean cancelNestedExecution(String executionId, String reason) {
		return _nestedForker.cancelExecution(executionId, reason);
	}

	private void recoverCurrentExecutions() {
		// The recovery thread count comes from a container property and defaults to 50.
		int maxNumThreads = _config.getIntContainerProperty("com.elsatia.container.maxExecutionRecoverThreadPoolSize", DEFAULT_MAX_ACCOUNT_RECOVER_THREADS);
		ParallelAccountInitializer<AccountConfig> executionRecover = new ParallelAccountInitializer<AccountConfig>(maxNumThreads, Integer.MAX_VALUE, LOG) {
			@Override
			protected void initialize(AccountConfig account) {
				recoverCurrentExecutions(account);
			}

			@Override
			public String toString() {
				return "recovering current executions";
			}
		};
		// Only accounts in the EXISTING state are recovered at startup.
		executionRecover.initializeAll(_config.getContainerAccounts(ContainerConfig.AccountState.EXISTING));
	}

	private void recoverCurrentExecutions(AccountConfig accountConfig) {
		// Failures are caught per account, so one account's recovery error does not stop the
		// others.
		try {
			List<ExecutionEntry> currentEntries = ExecutionEntry.getCurrentEntries(accountConfig, ExecutionEntry.filter().setLocalHostIdOnly(true));
			if (!currentEntries.isEmpty()) {
				LOG.info("Recovering executions for " + accountConfig + ": " + currentEntries);
			}
			_forker.recoverCurrentExecutions(currentEntries, accountConfig);
		} catch (Throwable t) {
			LogUtil.warning(LOG, "Failed recovering old executions for " + accountConfig, t);
		}
	}

	ExecutionDetails getExecutionDetails(ExecutionTaskConfig taskConfig, AccountConfig accountConfig) {
		ExecutionDetails executionDetails = _factory.getExecutionDetails(taskConfig, accountConfig);
		validateExecutionDetails(executionDetails);
		return executionDetails;
	}

	void handleFailedExecution(ExecutionSubmission taskSubmission, ExecutionResponse response) {
		try {
			Throwable thrown = response.getThrown();
			String message = StringUtil.getMessage(thrown);
			// Discards are logged at info level, and overload or cancellation at warning. Only
			// other failures are logged as severe with the stack trace.
			if (response.getStatus() == ExecutionRecord.Status.DISCARDED) {
				LOG.info("Not executing process " + taskSubmission + ": " + message);
			} else if (thrown instanceof ContainerOverloadedException || thrown instanceof CancellationException) {
				LOG.warning("Aborted process " + taskSubmission + ": " + message);
			} else {
				LogUtil.severe(LOG, "Aborted process " + taskSubmission + ": " + message, thrown);
			}
			// Errors from the factory's handler are logged at a low level and never propagate to
			// the caller.
			_factory.handleFailedExecution(taskSubmission, response);
		} catch (Throwable t) {
			LogUtil.infoDebug(LOG, "Unsuccessful in handling failed execution " + taskSubmission, t);
		}
	}

	void handleEnqueuedExecution(ExecutionSubmission taskSubmission, ExecutionRecord record) {
		try {
			_factory.handleEnqueuedExecution(taskSubmission, record);
		} catch (Throwable t) {
			LogUtil.infoDebug(LOG, "Unsuccessful in handling enqueued execution " + taskSubmission, t);
		}
	}
	
	public void handleFailedWorker(AccountConfig accountConfig, String workerId) {
		try {
			_factory.handleFailedWorker(accountConfig, workerId);
		} catch (Throwable t) {
			LogUtil.infoDebug(LOG, "Unsuccessful in handling failed worker " + workerId + " for account id " + accountConfig.getAccountId(), t);
		}
	}

	private static void validateTaskConfig(ExecutionTaskConfig taskConfig, ContainerConfig config, boolean requireSubmittable) {
		if (taskConfig == null) {
			throw new IllegalArgumentException("Execution task may not be null: " + taskConfig);
		}
		if (StringUtil.isEmpty(taskConfig.getExecutionId())) {
			throw new IllegalArgumentException("Execution task has no execution id: " + taskConfig);
		}
		if (StringUtil.isEmpty(taskConfig.getComponentId())) {
			throw new IllegalArgumentException("Execution task has no process id: " + taskConfig);
		}
		if (StringUtil.isEmpty(taskConfig.getDirectory())) {
			throw new IllegalArgumentException("Execution task has no component directory: " + taskConfig);
		}
		// Accounts not held by this container fail with InvalidAccountException rather than
		// IllegalArgumentException.
		if (StringUtil.isEmpty(taskConfig.getAccountId()) || !config.isContainerAccount(taskConfig.getAccountId())) {
			throw new InvalidAccountException("Execution task has invalid account: " + taskConfig);
		}
		if (taskConfig.getSource() == null || (requireSubmittable && !taskConfig.getSource().isSubmittable())) {
			throw new IllegalArgumentException("Execution task has invalid source: " + taskConfig);
		}
		if (taskConfig.getExecutionMode() == null) {
			throw new IllegalArgumentException("Execution task has no execution mode: " + taskConfig);
		}
		if (taskConfig.getDistributionMode() == null) {
			throw new IllegalArgumentException("Execution task has no distribution mode: " + taskConfig);
		}
		if (taskConfig.getWorkload() == null) {
			throw new IllegalArgumentException("Execution task has no workload: " + taskConfig);
		}
	}

	private static void validateExecutionDetails(ExecutionDetails executionDetails) {
		if (executionDetails == null) {
			throw new IllegalStateException("Factory returned no details");
		}
		// A name made only of whitespace counts as missing.
		if (StringUtil.isBlank(executionDetails.getName())) {
			throw new IllegalStateException("Execution details has no name");
		}
	}

	/**
	 * Sets the current thread's executing task.
	 */
	static void setCurrent(ExecutionTask value) {
		_task.set(value);
	}
	
	/**
	 * Clears the current thread-level execution task.
	 */
	static void removeCurrent() {
		_task.remove();
	}
	
	/**
	 * Gets the current execution task and removes it from thread 
	 * storage. This is used for nested sub-processes within other
	 * processes - in this case, a new "current" task context
	 * will be assigned by the callable and must be set back to the parent
	 * context when finished.
	 * 
	 * @return the current ExecutionTask from the thread local
	 */
	static ExecutionTask popCurrent() {
		// Leaves the thread with no current task until the caller sets one again. The returned
		// value is the one to restore afterwards.
		ExecutionTask task = _task.get();
		_task.remove();
		return task;
	}

	@Override
	public boolean isLocalIdle() {
		return _forker.isLocalIdle();
	}

	public void waitForLocalIdle(long waitTime) throws InterruptedException, TimeoutException {
		_forker.waitForLocalIdle(waitTime);
	}

	@Override
	public void purgeLocalCancelledExecutions() {
		ManagementUtil.checkControlPermission();
		_forker.purgeLocalCancelledExecutions();
	}
	
	public void purgeLocalCancelledTasks() {
		purgeLocalCancelledExecutions();
	}

	// methods for execution maintenance
	
	private void runMaintenanceTasks() {
		// Maintenance can be triggered again while a previous run is still going. The flag lets
		// only one run proceed, and the finally block always clears it, even when a step throws.
		if (!_running.compareAndSet(false, true)) {
			LOG.info("Not running new maintenance task since one is currently running");
			return;
		}
		try {
			killHungExecutions();
			_forker.runMaintenanceTasks();
			// Aborted executions are recovered here only when start() was asked to recover current
			// executions.
			if (_recoverCurrentExecutions) {
				recoverAbortedExecutions();
			}
		} finally {
			_running.set(false);
		}
	}

	private void recoverAbortedExecutions() {
		for (AccountConfig accountConfig : _config.getContainerAccounts()) {
			// Each account is recovered separately. An exception while recovering one entry skips
			// that account's remaining entries for this run only.
			try {
				List<ExecutionEntry> currentEntries = ExecutionEntry.getRecoveryEntries(accountConfig, ExecutionEntry.filter().setLocalHostIdOnly(true));
				if (!currentEntries.isEmpty()) {
					LOG.info("Recovering aborted executions for " + accountConfig + ": " + currentEntries);
					recoverAbortedExecutionDocuments(accountConfig, currentEntries);
				}
			} catch (Throwable t) {
				LogUtil.warning(LOG, "Failed recovering old executions for " + accountConfig, t);
			}
		}
	}

	private void recoverAbortedExecutionDocuments(AccountConfig accountConfig, List<ExecutionEntry> currentEntries) {
		for (ExecutionEntry entry : currentEntries) {
			// TODO save a copy, at least, of the task config in the execution entry
			ExecutionTaskConfig taskConfig = ExecutionTaskConfig.createRecovered(entry.getExecutionId(), accountConfig, entry.getProcessId(), null, entry.getFile().lastModified());
			taskConfig.setPersistenceHoldability(entry.getHoldability());
			_factory.recoverAbortedExecutionDocuments(taskConfig, accountConfig, ExecutionResponse.createFailure(new ExecutionException(ExecutionTask.ABORT_CRASHED_MSG), taskConfig, accountConfig));
			// The error entry is written only after the factory has handled the documents. If the
			// factory throws, no error entry is written for that execution.
			ExecutionEntry.createErrorEntry(accountConfig, taskConfig, LOG, entry.getFile());
		}
	}

	private void killHungExecutions() {
		Long maxExecTime = getMaxExecutionTime(_config);
		if (maxExecTime == null) {
			return;
		}
		// Anything started before this instant counts as hung. With a maximum of 3600000 ms,
		// executions running longer than one hour are cancelled.
		long minStartTime = System.currentTimeMillis() - maxExecTime;
		for (ExecutionInfo execInfo : getLocalExecutions()) {
			// Each execution is handled separately, so a failure cancelling one does not stop the
			// loop over the rest.
			try {
				long startTime = execInfo.getStartTime();
				if (startTime < minStartTime) {
					LOG.warning("Attempting to cancel execution " + execInfo.getExecutionId() + ", started at " + new Date(startTime));
					cancelLocalExecution(execInfo.getExecutionId(), ExecutionTask.EXCEEDED_TIME_MSG);
				}
			} catch (Throwable t) {
				LogUtil.warning(LOG, "Failed managing (hung?) execution " + execInfo, t);
			}
			
		}
	}

	// helper methods
	
	/**
	 * Returns the base execution directory of the given account.
	 */
	public static File getExecutionDirectory(AccountConfig accountConfig) {
		return accountConfig.getExecutionDirectory();
	}

	/**
	 * Returns the directory where info about currently executing executions resides.
	 */
	public static File getCurrentDirectory(AccountConfig accountConfig) {
		return new File(getExecutionDirectory(accountConfig), DEFAULT_CURRENT_DIRECTORY);
	}

	/**
	 * Returns the errors directory under the execution directory.
	 */
	public static File getErrorDirectory(AccountConfig accountConfig) {
		return new File(getExecutionDirectory(accountConfig), DEFAULT_ERROR_DIRECTORY);
	}

	/**
	 * Returns the recovery directory under the execution directory.
	 */
	public static File getRecoveryDirectory(AccountConfig accountConfig) {
		return new File(getExecutionDirectory(accountConfig), DEFAULT_RECOVERY_DIRECTORY);
	}
	
	/**
	 * Calculates the directory where information and documents for a given execution are stored,
	 * assuming that conventions have not been modified away.
	 * @param accountConfig the account's configuration
	 * @param info the execution whose details should be retrieved
	 */
	@Deprecated
	public static File getExecutionHistoryDirectory(AccountConfig accountConfig, ExecutionInfo info) {
		return getExecutionHistoryDirectory(accountConfig, info.getExecutionId());
	}

	/**
	 * Calculates the directory where information and documents for a given execution are stored,
	 * assuming that conventions have not been modified away.
	 * 
	 * <p>This format is DIR/yyyy-mm-dd/zz/.../executionId, with one zz level per configured nest level
	 * 
	 * @param accountConfig the account's configuration
	 * @param executionId the identifier for the execution to identify
	 * @deprecated ExecutionHistoryPersistenceManager manages history persistence locations.
	 */
	@Deprecated
	public static File getExecutionHistoryDirectory(AccountConfig accountConfig, String executionId) {
		// lay out by day, then subdirectories
		int execDirNestLevel = accountConfig.getContainerConfig().getExecutionDirNestLevel();
		// The slots are the date directory, then one two-character level per nest level, then the
		// execution id itself. With a nest level of 2 that is four components.
		String[] comps = new String[2 + execDirNestLevel];
		comps[0] = getDateDirectory(executionId);
		comps[comps.length - 1] = executionId;
		if (execDirNestLevel > 0) {
			// Nest levels take consecutive two-character slices starting just after the first '-'.
			// If the id has no '-', indexOf returns -1 and slicing starts at index 0. For an id
			// whose text after the first '-' begins "1a2b", two levels give the path
			// DATE/1a/2b/executionId. An id too short for the requested levels throws
			// StringIndexOutOfBoundsException.
			int start = executionId.indexOf('-') + 1;
			for (int i = 0; i < execDirNestLevel; i++) {
				comps[i + 1] = executionId.substring(start, start + 2);
				start += 2;
			}
		}
		return FileUtil.makePath(getHistoryDirectory(accountConfig), comps);
	}

	/**
	 * Returns the directory where history of past executions are stored.
         * @deprecated History directory is no longer the location for persistence.
	 */
	@Deprecated
	public static File getHistoryDirectory(AccountConfig accountConfig) {
		return new File(getExecutionDirectory(accountConfig), DEFAULT_HISTORY_DIRECTORY);
	}
	
	/**
	 * Creates the persistence location for a given execution.
	 */
	private static void createTaskDirectories(AccountConfig accountConfig, ExecutionInfo info) {
		ExecutionHistoryPersistenceManager.getInstance().createExecutionPersistenceLocationForExecution(accountConfig, info.getExecutionId());
	}
	/**
	 * Create the appropriate folders for the given account.
	 * Note that the account's directory is assumed to exist (and be valid).
	 */
	public static void createExecutionDirectories(AccountConfig accountConfig) throws FileNotFoundException {
		FileUtil.ensureDir(getExecutionDirectory(accountConfig));
		FileUtil.ensureDir(getCurrentDirectory(accountConfig));
		ExecutionHistoryPersistenceManager.getInstance().createExecutionPersistenceLocationForAccount(accountConfig);
		FileUtil.ensureDir(getErrorDirectory(accountConfig));
		FileUtil.ensureDir(getRecoveryDirectory(accountConfig));
	}
	
	/**
	 * Returns the configured maximum execution time, in milliseconds.
	 * Non-positive values are ignored, and null is returned instead.
	 * A "hung execution" is an execution that has been running for more
	 * than this amount of time.
	 */
	public static Long getMaxExecutionTime(ContainerConfig config) {
		// The default of -1 disables hung-execution killing. Zero and negative values are also
		// treated as unset.
		long maxExecTime = config.getLongContainerProperty(MAX_EXECUTION_TIME_PROP, -1L);
		return maxExecTime > 0 ? maxExecTime : null;
	}
	
	/**
	 * Creates a unique execution identifier for the given account.
	 * This number is intended to be sortable by creation date/time, though in practice, 
	 * this requires that all data associated with the execution also have date/time
	 * information (such as a 'started' time). For now, we only rely on identifiers
	 * being sorted as strings.
	 */
	public static String createExecutionId(AccountConfig accountConfig, long startTime) {
		// constants passed to getDateDirectory() depend on this format (see below)
		return ExecutionRecord.createId(accountConfig) + '-' + ContainerConfig.formatDateDirectory(startTime);
	}

	/**
	 * Returns the date subdirectory portion of the given identifier
	 * (this may be of the format yyyy-MM-dd).
	 */
	public static String getDateDirectory(String executionId) {
		// Takes the last ten characters, which createExecutionId fills with the date directory
		// string (yyyy-MM-dd is ten characters long). An id shorter than ten characters throws
		// StringIndexOutOfBoundsException.
		return executionId.substring(executionId.length() - EXECID_DATE_STR_LEN);
	}

	/**
	 * This future is already complete: get never blocks and ignores any timeout, and every cancel
	 * or stop does nothing and reports false.
	 */
	public static ExecutionFuture createFinishedFuture(final ExecutionResponse er) {
		return new ExecutionFuture() {
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				return false;
			}

			@Override
			public boolean cancel(boolean mayInterruptIfRunning, String reason) {
				return false;
			}

			@Override
			public void stop(String reason) {
				//no op
			}

			@Override
			public boolean forceCancel(String reason) {
				return false;
			}

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public String getCancellationReason() {
				return null;
			}

			@Override
			public boolean isDone() {
				return true;
			}

			@Override
			public ExecutionResponse get(long timeout, TimeUnit unit) {
				return get();
			}

			@Override
			public ExecutionResponse get() {
				return er;
			}

			@Override
			public String toString() {
				return "FinishedFuture: " + er;
			}
		};
	}

	/**
	 * Lazily creates and returns a shared scheduled executor for utility tasks.
	 * Callers must be aware that shutdown should be managed externally.
	 */
	public static synchronized ScheduledExecutorService getUtilityExecutor() {
		// Lazily created once per class loader and shared by all instances; the static
		// synchronized method guards the creation.
		if (UTIL_EXECUTOR == null) {
			UTIL_EXECUTOR = ExecutorUtil.newScheduler("ExecutorUtilScheduler", true);
		}
		return UTIL_EXECUTOR;
	}

        /**
         * Execution persistence is initially selected based on the behavior's custom
         *   persistence type (memory or default), then wrapped with the working overflow
         *   data limit if one applies. If the execution needs to have its data purged
         *   immediately, a {@code FullPersistenceConfig} operating on a per-execution
         *   temp data directory is returned instead.
         *
         * @param accountConfig contains base temp dir from which temp data dirs are formed
         */
        static PersistenceConfig getExecutionPersistence(AccountConfig accountConfig, ExecutionBehavior behavior, PersistenceHoldability holdability, String executionId) {
                PersistenceConfig persistenceConfig = behavior.getCustomPersistenceType() == PersistenceConfigType.MEMORY 
                        ? accountConfig.getDefaultMemoryPersistenceConfig()
                        : accountConfig.getDefaultPersistenceConfig();
                // A quota limit of 0 (the default here) leaves the persistence config's own memory
                // limit in place.
                long workingDataLimit = LongQuota.getLimit(accountConfig, behavior.getWorkingOverflowDataQuota(), 0L);
                persistenceConfig = configureWithMemoryLimit(persistenceConfig, workingDataLimit);
                // For immediate purge, data goes to a directory named after the execution id under
                // the account's temp data directory. The id passed in is the top-level one, so
                // nested executions share that directory.
                if(holdability.isPurgeImmediately()){
                        File tempDataDir = new File(accountConfig.getTempDataDirectory(), executionId);
                        File sharedTempDataDir = null; // by default, no shared temp dir
                        // With local storage the per-execution directory moves under the local
                        // temp root, and the shared temp path is kept as the second directory.
                        // Without local storage the shared directory stays null.
                        if (accountConfig.hasLocalStorage()) {
                                // Target a local temp data dir for this execution
                                sharedTempDataDir = tempDataDir;
                                tempDataDir = new File(accountConfig.getLocalTempDataDirectory(), executionId);
                        }
                        return new FullPersistenceConfig(persistenceConfig.getType(), tempDataDir, sharedTempDataDir,
                                        holdability, 
                                        persistenceConfig.getMemoryCacheLimit(), 0,
                                        persistenceConfig.isUseAtomicDocumentSharingOnlyOnWindows(),
                                        persistenceConfig.isDisableSyncOnDocumentClose());
                } 
                return persistenceConfig;
        }
        
        static PersistenceConfig getExecutionPersistence(AccountConfig accountConfig, ExecutionTaskConfig taskConfig) {
                return getExecutionPersistence(accountConfig, taskConfig.getBehavior(), taskConfig.getEffectivePersistenceHoldability(accountConfig), taskConfig.getEffectiveTopLevelExecutionId());
        }

	public static PersistenceConfig getExecutionPersistenceNoInstantPurge(AccountConfig accountConfig, PersistenceConfig curPersistenceConfig) {
		// A config that does not purge immediately is returned unchanged. Otherwise an account
		// default of the same type is rebuilt, carrying over the current memory limit.
		if(! curPersistenceConfig.isPurgeImmediately()) {
			return curPersistenceConfig;
		}
		PersistenceConfig persistenceConfig = curPersistenceConfig.getType() == PersistenceConfigType.MEMORY
			? accountConfig.getDefaultMemoryPersistenceConfig()
			: accountConfig.getDefaultPersistenceConfig();
		long workingDataLimit = curPersistenceConfig.getMemoryCacheLimit();
		persistenceConfig = configureWithMemoryLimit(persistenceConfig, workingDataLimit);
		return persistenceConfig;
	}
		
	/**
	 * Determines the persistence holdability of an execution.
	 * @param holdForSubmitter true if caller requested to hold data explicitly
         * @param taskConfig the task whose execution details may request immediate purging
	 * @return DEFAULT unless the account or the execution details request immediate purging; in that case
	 * IMMEDIATE_PURGE_HOLD if data is held for the submitter, otherwise IMMEDIATE_PURGE.
	 */
	static PersistenceHoldability determineExecutionPersistenceHoldability(AccountConfig accountConfig, boolean holdForSubmitter, ExecutionTaskConfig taskConfig) {
		PersistenceHoldability holdability = PersistenceHoldability.DEFAULT;
		// Either the account-wide setting or the execution's own details can request immediate
		// purging. The submitter hold only chooses between the two purge variants.
		if(accountConfig.isPurgeImmediately() || isPurgeDataImmediately(accountConfig, taskConfig))  {
			holdability = holdForSubmitter 
					? PersistenceHoldability.IMMEDIATE_PURGE_HOLD 
					: PersistenceHoldability.IMMEDIATE_PURGE;
		}
		return holdability;
	}

	/**
	 * Use execution details to determine if temporary data should be purged immediately.
	 *
	 * @param accountConfig reference to the account config
	 * @param taskConfig reference to the task config
	 * @return boolean true if the temporary data should be purged immediately
	 */
	private static boolean isPurgeDataImmediately(AccountConfig accountConfig, ExecutionTaskConfig taskConfig) {
		boolean purged = false;
		try {
			// Any runtime failure while loading the details is logged and treated as "do not purge
			// immediately".
			ExecutionDetails executionDetails = taskConfig.getExecutionDetails(accountConfig);
			purged = executionDetails.isPurgeDataImmediately();
		} catch (RuntimeException exc) {
			LogUtil.severe(LOG, "An error occurred while retrieving the execution details", exc);
		}
		return purged;
	}

	/**
	 * This should only be called when the caller has persistence config, they know it purges immediately, and they know the execution is done.
	 * Nothing is purged if the data is held for the submitter.
         */
        static void instantPurgeTempData(PersistenceConfig persistenceConfig, AccountConfig accountConfig) {
                // Purging happens only for immediate-purge configs that are not held for the
                // submitter. A null config is ignored.
                if (persistenceConfig != null && persistenceConfig.isPurgeImmediately() && ! persistenceConfig.isHoldForSubmitter()) {
                        ExecutionManager.getInstance(accountConfig.getContainerConfig()).instantPurgeTempDataImpl(persistenceConfig);
                }
        }

	/**
	 * Returns a persistence config with the indicated memory limit, wrapping the given config
	 * without modifying it.
	 * @param memLimit if > 0 and different from the config's memory limit, it overrides that limit
	 * @param persistenceConfig the config to wrap
	 */
	static PersistenceConfig configureWithMemoryLimit(PersistenceConfig persistenceConfig, long memLimit) {
		// A limit of 0 or less, or one equal to the current limit, returns the same config object
		// without wrapping it.
		if (memLimit > 0 && memLimit != persistenceConfig.getMemoryCacheLimit()) {
			persistenceConfig = new MemLimitDataPersistenceConfig(persistenceConfig, memLimit);
		}
		return persistenceConfig;
	}

	/**
	 * Delegates purging of the execution's temp data to the factory.
	 */
	private void instantPurgeTempDataImpl(PersistenceConfig persistenceConfig) {
		_factory.instantPurgeTempData(persistenceConfig);
	}
	
	@Override
	public double getAverageExecutionTime() {
		return _execAvgRunner.getExecutionAverage();
	}
	
	@Override
	public double getAverageExecutionQueueTime() {
		return _execAvgRunner.getExecutionQueueAverage();
	}
		
	/**
	 * Persistence config that overrides the memory cache limit of a delegate config.
	 */
	private static final class MemLimitDataPersistenceConfig extends DelegatePersistenceConfig {
		private static final long serialVersionUID = 0L;
		private final long _limit;

		MemLimitDataPersistenceConfig(PersistenceConfig delegate, long limit) {
			super(delegate);
			_limit = limit;
		}

		/**
		 * Only the memory cache limit is overridden; every other setting comes from the delegate.
		 */
		public long getMemoryCacheLimit() {
			return _limit;
		}
	}

	@Override
	public void stopLocalWorkers(String reason) {
		_forker.stopLocalWorkers(reason);
	}
	
	private final class ExecutionAverageRunner implements Runnable {

		private static final int EXEC_AVG_BUFFER_SIZE = 3;

		private final AtomicReferenceArray<ExecutionCount> _averageExecutionTime;
		
		private final AtomicReferenceArray<ExecutionCount> _averageExecutionQueueTime;
		
		/**
		 * These running totals are touched only by run(). A fixed-rate scheduled task never
		 * overlaps itself, so they need no synchronization.
		 */
		private int _lastExecutionCnt = 0;
		
		private long _lastExecutionTime = 0;
		
		private int _lastExecutionQueueCnt;
		
		private long _lastExecutionQueueTime;

		private int _averageIdx = -1;
		
		private ExecutionAverageRunner() {
			
			// One array seeds both buffers. AtomicReferenceArray copies it on construction, so the
			// two buffers never share slots, and ZERO is immutable.
			ExecutionCount[] initialArray = new ExecutionCount[]{ ExecutionCount.ZERO, ExecutionCount.ZERO, ExecutionCount.ZERO };
			
			_averageExecutionTime = new AtomicReferenceArray<>(initialArray);
			_averageExecutionQueueTime = new AtomicReferenceArray<>(initialArray);
			
		}
		
		@Override
		public void run() {
			
			final ExecutionStatsBean stats = getStats();
			final ExecutionQueueStatsBean queueStats = getExecutionQueueStats();
			
			// The index advances before both averages are recorded, so each run overwrites the
			// oldest of the three slots. At the five-minute schedule this covers roughly the last
			// fifteen minutes.
			_averageIdx = ( _averageIdx + 1 ) % EXEC_AVG_BUFFER_SIZE;
			
			int totalExecCnt = stats.getLocalExecutionCount();
			long totalExecTime = stats.getLocalExecutionTime();				
			recordAverage(totalExecCnt, totalExecTime, _lastExecutionCnt, _lastExecutionTime, _averageExecutionTime);
			
			int totalQueueCnt = queueStats.getTaskCount();
			// Rebuilds a cumulative wait total from the task count times the average wait,
			// multiplying before dividing by 1000. For example, 40 tasks with an average wait of
			// 2500 give 100. The per-slot average then divides this total by the count again.
			long totalQueueTime = (totalQueueCnt * queueStats.getAvgWaitTime()) / 1000L;
			recordAverage(totalQueueCnt, totalQueueTime, _lastExecutionQueueCnt, _lastExecutionQueueTime, _averageExecutionQueueTime);
			
			_lastExecutionCnt = totalExecCnt;
			_lastExecutionTime = totalExecTime;
			
			_lastExecutionQueueCnt = totalQueueCnt;
			_lastExecutionQueueTime = totalQueueTime;
		}
		
		public double getExecutionAverage() {
			return getAverage(_averageExecutionTime);
		}
		
		public double getExecutionQueueAverage() {
			return getAverage(_averageExecutionQueueTime);
		}
		
		private void recordAverage(final int totalCnt, final long totalTime, final int lastTotalCnt, final long lastTotalTime, final AtomicReferenceArray<ExecutionCount> averageTime) {
						
			int diffCnt = totalCnt - lastTotalCnt;
			long diffTime = totalTime - lastTotalTime;
			
			// counters were reset since the last run
			if (diffCnt < 0) {
				diffCnt = totalCnt;
				diffTime = totalTime;
			}
			
			averageTime.set(_averageIdx, new ExecutionCount(diffTime, diffCnt));
			
		}
		
		private double getAverage(final AtomicReferenceArray<ExecutionCount> averageTime) {
			
			long totalTime = 0;
			int totalCount = 0;

			for (int i = 0; i < EXEC_AVG_BUFFER_SIZE; i++) {
				ExecutionCount execCnt = averageTime.get(i);

				// Slots with no executions are skipped. The initial ZERO slots, and intervals with
				// no work, therefore do not pull the average toward zero.
				if (execCnt.getCount() > 0) {
					totalTime += execCnt.getTime();
					totalCount += execCnt.getCount();
				}
			}

			// Returns 0.0 when no slot recorded any execution, which avoids dividing by zero.
			return totalCount > 0 ? (double) totalTime / (double) totalCount
					: 0.0;
			
		}
	}
	
	private static final class ExecutionCount {
		private final long _time;
		private final int _count;
		
		public static final ExecutionCount ZERO = new ExecutionCount(0,0);
		
		public ExecutionCount(long time, int count) {
			_time = time;
			_count = count;
		}
		
		/**
		 * Instances are immutable, so buffer slots are replaced instead of updated.
		 */
		public int getCount() { return _count;}
		public long getTime() { return _time; }
		
	}

}
