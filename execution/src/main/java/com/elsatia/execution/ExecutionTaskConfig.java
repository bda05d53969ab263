package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.PersistenceConfig;
import com.elsatia.container.config.PersistenceHoldability;
import com.elsatia.model.platform.RerunDocuments;
import com.elsatia.util.ObjectUtil;

import java.io.Serializable;
import java.util.Properties;

/**
 * Configuration information for an {@link ExecutionTask}.
 */
public final class ExecutionTaskConfig implements Serializable, ExecutionInfo {
  /**
   * Changing this value makes configurations serialized under the old value fail to deserialize.
   * After deserialization the transient caches are null and are rebuilt on demand by getBehavior,
   * getExecutionDetails and getPersistenceConfig.
   */
  private static final long serialVersionUID = 20090127L;

  /**
   * Identifies the user or system that caused this task to be created.
   */
  public enum Source {
    /** The task was run by an end-user */
    USER,
    /** The task was run by some schedule */
    SCHEDULE,
    /** The task was launched from a listener */
    LISTENER,
    /** The task was launched by a parent execution */
    NESTED(false),
    /**
     * Uses the no-argument constructor, so isSubmittable returns true.
     */
    FIBER,
    /** The task represents a recovered execution */
    RECOVERED(false);
    
    /**
     * This is false only for NESTED and RECOVERED, which pass false explicitly. Every other
     * constant is submittable.
     */
    private final boolean _submittable;
    
    /**
     * Constants declared without an argument default to submittable.
     */
    Source() {
      this(true);
    }
    
    Source(boolean submittable) {
      _submittable = submittable;
    }
    
    /**
     * Returns a flag indicating whether an execution with this source can be submitted to the execution manager.
     *
     * @return {@code true} if an execution with this source can be submitted to the execution manager;
     * otherwise, {@code false}
     */
    public boolean isSubmittable() {
      return _submittable;
    }
  }

  /**
   * Enum fields store null when they hold their default, through toInternalValue. Changing any of
   * these defaults therefore also changes what existing null fields report, including those of
   * deserialized configurations.
   */
  private static final ExecutionMode DEFAULT_EXEC_MODE = ExecutionMode.NORMAL;
  private static final RerunMode DEFAULT_RERUN_MODE = RerunMode.NONE;
  private static final DistributionMode DEFAULT_DIST_MODE = DistributionMode.NORMAL;
  private static final ExecutionTaskConfig.Source DEFAULT_SOURCE = ExecutionTaskConfig.Source.SCHEDULE;
  /**
   * This is package-private, unlike the other defaults.
   */
  static final Workload DEFAULT_WORKLOAD = Workload.GENERAL;

  /**
   * Only _executionId takes part in equals and hashCode. The other identity fields are
   * informational.
   */
  private final String _executionId;
  private final long _startTime;
  private final String _accountId;
  private final String _componentId; // used for the process's ID
  private final String _directory;
  /**
   * This holds null when the source is SCHEDULE or was given as null. getSource maps null back to
   * SCHEDULE.
   */
  private final ExecutionTaskConfig.Source _source;
  private final String _topLevelComponentId;
  private final String _trackedExecutionId;
  private final String _topLevelExecutionId;
  private final String _deploymentComponentId;
  /**
   * This is null whenever it equals _directory, and getEffectiveTopLevelDirectory restores the
   * value from _directory.
   */
  private final String _topLevelDirectory;

  /**
   * Fields of enum type in this group hold null for their default value. Read them only through
   * the matching getters.
   */
  private ExecutionMode _executionMode;
  private String _testSessionId;
  private RerunMode _rerunMode;
  private String _originalExecutionId;
  private String _launcherId;
  private int _retryCount;
  private String _overrideStartShapeName;
  private Properties _properties;
  private Object _startData;
  private DistributionMode _distributionMode;
  private Workload _workload;
  private String _requestId;

  private PersistenceHoldability _holdability;
  /**
   * _behavior is derived from the execution mode and workload, and is cleared by setExecutionMode
   * and setWorkload so it is rebuilt with the new values.
   */
  private transient ExecutionBehavior _behavior;
  private transient ExecutionDetails _details;
  private transient PersistenceConfig _persistenceConfig;

  /**
   * Creates a new execution task configuration as a top-level, or batch execution, supplying a batch ID as the
   * execution ID.
   *
   * @param config
   *        the per-account configuration information
   * @param componentId
   *        the ID of the process being executed
   * @param source
   *        the execution's source
   * @param directory
   *        the location of the process being executed
   * @param batchExecutionId
   *        the ID for this execution
   */
  public ExecutionTaskConfig(AccountConfig config, String componentId, ExecutionTaskConfig.Source source,
      String directory, String batchExecutionId) {
    // The batch ID is used as the execution ID as given, without generating one. Because all
    // top-level values are null, the effective top-level IDs resolve to this execution's own IDs.
    this(batchExecutionId, config, componentId, source, directory, System.currentTimeMillis(),
        null, // topLevelComponentId
        null, // trackedExecutionId
        null, // topLevelExecutionId
        null, // deploymentComponentId
        null); // topLevelDirectory
  }

  /**
   * Creates a new execution task configuration as a top-level execution, with a new execution ID.
   *
   * @param config
   *        the per-account configuration information
   * @param componentId
   *        the ID of the process being executed
   * @param source
   *        the execution's source
   * @param directory
   *        the location of the process being executed
   */
  public ExecutionTaskConfig(AccountConfig config, String componentId, ExecutionTaskConfig.Source source,
      String directory) {
    // The execution ID is generated from the account and this same start time.
    this(config, componentId, source, directory, System.currentTimeMillis(),
        null, // topLevelComponentId
        null, // trackedExecutionId
        null, // topLevelExecutionId
        null, // deploymentComponentId
        null); // topLevelDirectory
  }

  /**
   * Creates a new nested execution task configuration.
   *
   * @param parentTask
   *        the parent execution task requesting this one
   * @param componentId
   *        the ID of the (sub-)process being executed
   * @param source
   *        the execution's source
   * @param trackedExecutionId
   *        the ID of the child execution record that may be associated with this execution
   */
  public ExecutionTaskConfig(ExecutionTask parentTask, String componentId, ExecutionTaskConfig.Source source,
      String trackedExecutionId) {
    // A null directory makes the child use the parent's directory and keep the parent's deployment
    // component ID.
    this(parentTask, componentId, source, trackedExecutionId, null);
  }

  /**
   * Creates a new nested execution task configuration, optionally in a new directory.
   *
   * @param parentTask          the parent execution task requesting this one
   * @param componentId         the ID of the (sub-)process being executed
   * @param source              the execution's source
   * @param trackedExecutionId  the ID of the child execution record that may be associated with this execution
   * @param directory           the directory for the component being executed; {@code null} to use the parent's
   */
  ExecutionTaskConfig(ExecutionTask parentTask, String componentId, ExecutionTaskConfig.Source source, String trackedExecutionId, String directory) {
    // With a null directory, the parent's directory and deployment ID carry over. With an explicit
    // directory, the child's componentId becomes the deployment ID. The parent's top-level
    // process, top-level execution ID and top-level directory are always inherited.
    this(parentTask.getAccountConfig(), componentId, source, ObjectUtil.defaultIfNull(directory, parentTask.getDirectory()),
        System.currentTimeMillis(), parentTask.getTopLevelProcessId(),
        trackedExecutionId,
        parentTask.getTopLevelExecutionId(),
        (directory == null) ? parentTask.getDeploymentComponentId() : componentId, // same directory keeps the parent's deployment ID, otherwise the new component ID is used
        parentTask.getTopLevelDirectory());
    // This must run after this(...) has set the fields. It also clears the cached behavior so the
    // inherited workload is applied.
    setWorkload(parentTask.getBehavior().getWorkload());
    // The parent's persistence config is shared. If it is null, no holdability is set here, and
    // getEffectivePersistenceHoldability derives one when asked.
    _persistenceConfig = parentTask.getPersistenceConfig();
    // inherit the parent's persistence holdability
    if (_persistenceConfig != null) {
      setPersistenceHoldability(_persistenceConfig.getHoldability());
    }
  }

  /**
   * Creates a new execution task configuration with a newly generated execution ID.
   *
   * @param config
   *        the per-account configuration information
   * @param componentId
   *        the ID of the process being executed
   * @param source
   *        the execution's source
   * @param directory
   *        the location of the process being executed
   * @param startTime
   *        the time this execution should be recorded as starting
   * @param topLevelComponentId
   *        the ID of the top-level process that starts this execution chain if any; may be {@code null} if this is a
   *        top-level process
   * @param trackedExecutionId
   *        the ID of the child execution record that may be associated with this execution
   * @param topLevelExecutionId
   *        the execution ID of the top-level process
   * @param deploymentComponentId the ID of the process deployed
   * @param topLevelDirectory the location of the top-level process
   */
  private ExecutionTaskConfig(AccountConfig config, String componentId, ExecutionTaskConfig.Source source,
      String directory, long startTime, String topLevelComponentId, String trackedExecutionId, String topLevelExecutionId,
      String deploymentComponentId, String topLevelDirectory) {
    // The same startTime feeds both the generated execution ID and _startTime, so the two agree.
    this(ExecutionManager.createExecutionId(config, startTime), config, componentId, source, directory, startTime,
        topLevelComponentId, trackedExecutionId, topLevelExecutionId, deploymentComponentId, topLevelDirectory);
  }

  /**
   * @param executionId
   *        the execution ID (must be supplied by the caller)
   * @param config
   *        the account configuration data
   * @param componentId
   *        the process being executed
   * @param source
   *        the execution source ({@link Source})
   * @param directory
   *        the process version directory
   * @param startTime
   *        the time this execution should be recorded as starting
   * @param topLevelComponentId
   *        the top-level process's component ID; may be {@code null}
   * @param trackedExecutionId
   *        the ID of the child execution record that may be associated with this execution; may be {@code null}
   * @param topLevelExecutionId
   *        the top-level execution ID; may be {@code null}
   * @param deploymentComponentId
   *        the ID of the process deployed
   * @param topLevelDirectory
   *        the location of the top-level process
   */
  ExecutionTaskConfig(String executionId, AccountConfig config, String componentId, ExecutionTaskConfig.Source source,
      String directory, long startTime, String topLevelComponentId, String trackedExecutionId, String topLevelExecutionId,
      String deploymentComponentId, String topLevelDirectory) {
    // The execution ID is not checked here. equals and hashCode dereference it, so callers must
    // pass a non-null value.
    _executionId = executionId;
    _startTime = startTime;
    // config must be non-null. Only its account ID is kept; the config itself is not stored.
    _accountId = config.getAccountId();
    _componentId = componentId;
    _directory = directory;
    // SCHEDULE and null are both stored as null.
    _source = toInternalValue(source, DEFAULT_SOURCE);
    _topLevelComponentId = topLevelComponentId;
    _trackedExecutionId = trackedExecutionId;
    _topLevelExecutionId = topLevelExecutionId;
    _deploymentComponentId = deploymentComponentId;
    // the top-level directory is only kept when it differs from this execution's directory
    _topLevelDirectory = ObjectUtil.equals(directory, topLevelDirectory) ? null : topLevelDirectory;
  }

  @Override
  public String getExecutionId() {
    return _executionId;
  }

  @Override
  public long getStartTime() {
    return _startTime;
  }

  @Override
  public String getAccountId() {
    return _accountId;
  }
  
  /**
   * Returns the ID of the process executed with this configuration.
   *
   * @return the ID of the process executed
   */
  @Override
  public String getComponentId() {
    return _componentId;
  }
  
  /**
   * Returns the source ({@link Source}) of this execution.
   *
   * @return the source ({@link Source}) of this execution
   */
  @Override
  public ExecutionTaskConfig.Source getSource() {
    // A stored null reads back as SCHEDULE.
    return toExternalValue(_source, DEFAULT_SOURCE);
  }
  
  /**
   * Returns the directory location for the process being executed.
   *
   * @return the directory location for the process being executed
   */
  public String getDirectory() {
    return _directory;
  }
  
  /**
   * Returns the user requested mode of execution.
   *
   * @return the user requested mode of execution
   */
  public ExecutionMode getExecutionMode() {
    return toExternalValue(_executionMode, DEFAULT_EXEC_MODE);
  }

  /**
   * Returns the component ID of the top-level process that starts this execution chain, if any.
   *
   * @return the component ID of the top-level process that starts this execution chain (or 
   *         {@code null} if this is a top-level process)
   *         
   * @see #getEffectiveTopLevelComponentId()
   */
  @Override
  public String getTopLevelComponentId() {
    return _topLevelComponentId;
  }

  /**
   * Returns the ID of the deployed process, if one was recorded.
   *
   * @return the ID of the deployed process; may be {@code null}
   * @see #getEffectiveDeploymentComponentId()
   */
  public String getDeploymentComponentId() {
    return _deploymentComponentId;
  }

  /**
   * Returns a human-readable name for this execution.
   */
  @Override
  public String getName() {
    return String.format("Execution: %s", getExecutionId());
  }
  
  /**
   * Returns the component ID of the top-level process of this execution. This will be the same as
   * {@linkplain #getComponentId() this execution's process ID} if this is a top-level process (i.e. the result of
   * {@link #getTopLevelComponentId()} is {@code null}).
   *
   * @return the component ID of the top-level process of this execution
   *
   * @see #getTopLevelComponentId()
   */
  public String getEffectiveTopLevelComponentId() {
    // For example, a top-level run of process P has a null top-level ID, so this returns P.
    return getTopLevelComponentId() != null ? getTopLevelComponentId() : getComponentId();
  }

  /**
   * Returns the deployment component ID or, if there is none, the effective top-level component ID.
   *
   * @return the effective deployment component ID
   */
  public String getEffectiveDeploymentComponentId() {
    // The fallback order is the deployment ID, then the top-level component ID, then this
    // execution's own component ID.
    return getDeploymentComponentId() == null ? getEffectiveTopLevelComponentId() : _deploymentComponentId;
  }

  /**
   * Returns the directory of the top-level process or, if there is none, the directory of this execution as given in
   * {@link #getDirectory()}.
   *
   * @return the effective top-level directory
   */
  public String getEffectiveTopLevelDirectory() {
    // A null here also covers the case where the top-level directory was equal to this execution's
    // directory when constructed.
    return _topLevelDirectory == null ? getDirectory() : _topLevelDirectory;
  }
  
  /**
   * Returns the ID of the execution record that may be associated with this execution.
   *
   * @return the ID of the execution record that may be associated with this execution
   */
  public String getTrackedExecutionId() {
    return _trackedExecutionId;
  }
  
  /**
   * Returns the execution record ID to be used by any records tracked for this execution request.
   *
   * @return the ID of the execution record that should be associated with this execution
   */
  public String getEffectiveTrackedExecutionId() {
    // Without a tracked child record, records are associated with this execution's own ID.
    return getTrackedExecutionId() != null ? getTrackedExecutionId() : getExecutionId();
  }
  
  /**
   * Returns the ID to record as the execution ID for the top-level process of this execution.
   *
   * @return the ID to record as the execution ID for the top-level process of this execution
   */
  public String getEffectiveTopLevelExecutionId() {
    // Without a recorded top-level execution ID, this execution counts as its own top level.
    return _topLevelExecutionId != null ? _topLevelExecutionId : getExecutionId();
  }
  
  /**
   * Sets the requested mode of execution.
   *
   * @param executionMode
   *        the requested mode of execution
   */
  public void setExecutionMode(ExecutionMode executionMode) {
    // The cached behavior depends on the execution mode, so it is discarded here.
    _executionMode = toInternalValue(executionMode, DEFAULT_EXEC_MODE);
    _behavior = null;
  }
  
  /**
   * @return the test session ID; may be {@code null}
   */
  public String getTestSessionId() {
    return _testSessionId;
  }

  /**
   * @param newTestSessionId
   *        the test session ID; may be {@code null}
   */
  public void setTestSessionId(String newTestSessionId) {
    _testSessionId = newTestSessionId;
  }

  /**
   * Returns the requested mode indicating whether this execution is a rerun.
   *
   * @return the rerun mode
   */
  public RerunMode getRerunMode() {
    return toExternalValue(_rerunMode, DEFAULT_RERUN_MODE);
  }
  
  /**
   * Sets the rerun mode indicating whether this execution is a rerun.
   *
   * @param rerunMode
   *        the rerun mode
   */
  public void setRerunMode(RerunMode rerunMode) {
    // The rerun mode does not feed the behavior, so the cache is left alone.
    _rerunMode = toInternalValue(rerunMode, DEFAULT_RERUN_MODE);
  }
  
  /**
   * Returns the rerun documents to be used for execution steps indicating this will be a rerun
   * execution.
   *
   * @return the rerun documents to be used for this execution; may be {@code null}
   */
  public RerunDocuments getRerunDocuments() {
    // Rerun documents and start data share the _startData field. This returns only the
    // rerun-documents case.
    return _startData instanceof RerunDocuments ? (RerunDocuments) _startData : null;
  }
  
  /**
   * Sets the rerun documents to use for executing replayed steps.
   *
   * @param newRerunDocuments
   *        the rerun documents to use for executing replayed steps
   *
   * @throws IllegalStateException
   *         if any start data has already been set 
   */
  public void setRerunDocuments(RerunDocuments newRerunDocuments) {
    // Rerun documents cannot replace start data already set. setStartData makes no such check, so
    // a later call to it replaces rerun documents.
    if (_startData != null) {
      throw new IllegalStateException("cannot have rerun docs and start data");
    }
    _startData = newRerunDocuments;
  }
  
  /**
   * Returns the name of the shape that this execution should begin at (or {@code null} if the
   * default start point should be used).
   *
   * @return the name of the shape that this execution should begin at
   */
  public String getOverrideStartShapeName() {
    return _overrideStartShapeName;
  }

  /**
   * Sets the display name of the shape where this execution should start (or {@code null} for the
   * default start point).
   *
   * @param overrideStartShapeName
   *        the display name of the shape where this execution should start
   */
  public void setOverrideStartShapeName(String overrideStartShapeName) {
    _overrideStartShapeName = overrideStartShapeName;
  }
  
  /**
   * Returns the execution identifier for the original run that this replay represents.
   *
   * @return the original execution identifier
   */
  public String getOriginalExecutionId() {
    return _originalExecutionId;
  }
  
  /**
   * Sets the original execution identifier in cases where this represents a 'replay' execution.
   *
   * @param originalExecutionId
   *        the original execution identifier
   */
  public void setOriginalExecutionId(String originalExecutionId) {
    _originalExecutionId = originalExecutionId;
  }
  
  /**
   * Returns the ID of a launched process instance that should be registered as the initiator of
   * this execution.
   *
   * @return the ID of the registered launch
   */
  public String getLauncherId() {
    return _launcherId;
  }

  /**
   * @param launcherId
   *        the launcher ID to set
   */
  public void setLauncherId(String launcherId) {
    _launcherId = launcherId;
  }
  
  /**
   * @return the retryCount
   */
  public int getRetryCount() {
    return _retryCount;
  }
  
  /**
   * @param retryCount
   *        the retry count to set
   */
  public void setRetryCount(int retryCount) {
    _retryCount = retryCount;
  }
  
  /**
   * @return the inherited properties
   */
  public Properties getProperties() {
    // The Properties object is created lazily, so this never returns null. Calling
    // setProperties(null) makes the next call start a new, empty set.
    if (_properties == null) {
      _properties = new Properties();
    }
    
    return _properties;
  }

  public void setProperties(Properties newProperties) {
    _properties = newProperties;
  }
  
  /**
   * Adds a property that has been defined in a process and evaluated before running.
   *
   * @param componentId
   *        the ID of the component in which the value was defined
   * @param key
   *        the property key
   * @param value
   *        the property value to be set; a value of {@code null} is explicitly ignored (so any existing value is
   *        retained)
   */
  public void addDefinedProperty(String componentId, String key, String value) {
    if (value != null) {
      // The key joins componentId and key with no separator, so component "abc" with key "x" is
      // stored as "abcx". A null value leaves any existing entry unchanged.
      getProperties().put(componentId + key, value);
    }
  }
  
  /**
   * A null value is ignored, so an existing value under that name is kept rather than removed.
   */
  public void setProperty(String name, String value) {
    if (getProperties() == null) {
      setProperties(new Properties());
    }
    
    if (value != null) {
      getProperties().setProperty(name, value);
    }
  }

  public void setRequestId(String requestId) {
    _requestId = requestId;
  }
  
  /**
   * Returns an optional *opaque* identifier that is used to associate this request to some other entity.
   *
   * @return an optional *opaque* identifier
   */
  public String getRequestId() {
    return _requestId;
  }

  /**
   * Returns the initial data object for this execution.
   *
   * @return the initial data object for this execution (or {@code null} if there isn't one).
   */
  public Object getStartData() {
    // Rerun documents are hidden here and returned only by getRerunDocuments.
    return !(_startData instanceof RerunDocuments) ? _startData : null;
  }

  /**
   * This overwrites whatever _startData holds, including rerun documents.
   */
  public void setStartData(Object newStartData) {
    _startData = newStartData;
  }
  
  /**
   * @return the distributionMode
   */
  public DistributionMode getDistributionMode() {
    return toExternalValue(_distributionMode, DEFAULT_DIST_MODE);
  }
  
  /**
   * Sets the distribution mode for this execution.
   *
   * @param newDistributionMode
   *        the distribution mode
   */
  public void setDistributionMode(DistributionMode newDistributionMode) {
    _distributionMode = toInternalValue(newDistributionMode, DEFAULT_DIST_MODE);
  }
  
  /**
   * Returns the relative workload for this execution.
   *
   * @return the relative workload for this execution
   */
  public Workload getWorkload() {
    return toExternalValue(_workload, DEFAULT_WORKLOAD);
  }
  
  /**
   * Sets the relative workload for this execution.
   *
   * @param newWorkload
   *        the relative workload
   */
  public void setWorkload(Workload newWorkload) {
    _workload = toInternalValue(newWorkload, DEFAULT_WORKLOAD);
    // The cached behavior depends on the workload, so it is discarded here.
    _behavior = null;
  }
  
  /**
   * Returns the execution behavior associated with this configuration.
   *
   * @return the execution behavior
   */
  @Override
  public ExecutionBehavior getBehavior() {
    if (_behavior == null) {
      // The result is cached until the execution mode or workload changes, and is rebuilt after
      // deserialization.
      _behavior = ExecutionBehavior.valueOf(getExecutionMode(), getWorkload());
    }
    return _behavior;
  }
  
  /**
   * Returns a flag indicating whether this is a top-level execution with no parent.
   *
   * @return {@code true} if this is a top-level execution with no parent; otherwise, {@code false}
   */
  public boolean isTopLevelExecution() {
    // This is true when no top-level execution ID was given, or when the given one equals this
    // execution's ID.
    return ObjectUtil.equals(_executionId, getEffectiveTopLevelExecutionId());
  }
  
  /**
   * @return the persistenceHoldability
   */
  public PersistenceHoldability getPersistenceHoldability() {
    return _holdability;
  }
  
  /**
   * Sets the persistence options to be used for this execution.
   *
   * @param holdability
   *        the persistence options to be used for this execution and any captured resources or realized data
   */
  public void setPersistenceHoldability(PersistenceHoldability holdability) {
    // An explicit holdability takes precedence over the one getEffectivePersistenceHoldability
    // would derive.
    _holdability = holdability;
  }
  
  /**
   * Configures the submitter applicable persistence options to be used for this execution.
   *
   * @param accountConfig
   *          the account configuration information
   * @param holdForSubmitter
   *          a flag indicating an optional holding point is satisfied
   */
  public void configureSubmitterPersistence(AccountConfig accountConfig, boolean holdForSubmitter) {
    // This replaces any holdability inherited from a parent task.
    setPersistenceHoldability(
        ExecutionManager.determineExecutionPersistenceHoldability(accountConfig, holdForSubmitter, this));
  }
  
  @Override
  public PersistenceHoldability getEffectivePersistenceHoldability(AccountConfig accountConfig) {
    // The derived value is not stored, so it is recomputed, with holdForSubmitter false, on each
    // call while no holdability is set.
    PersistenceHoldability holdability = _holdability;
    if (holdability == null) {
      holdability = ExecutionManager.determineExecutionPersistenceHoldability(accountConfig, false, this);
    }
    return holdability;
  }
  
  /**
   * Provides the execution details for this task so they need not be looked up.
   *
   * @param details
   *        the execution details
   */
  public void setExecutionDetails(ExecutionDetails details) {
    _details = details;
  }
  
  /**
   * Returns the execution details for this task, looking them up through the execution manager (the
   * account's one if none is given) when not yet available.
   *
   * @return the execution details
   *
   * @see ExecutionManager#getExecutionDetails(ExecutionInfo, AccountConfig)
   */
  ExecutionDetails getExecutionDetails(AccountConfig accountConfig, ExecutionManager manager) {
    // The first successful lookup is cached. The field is transient, so a deserialized
    // configuration looks the details up again.
    if (_details == null) {
      if (manager == null) {
        // With no manager given, the account container's manager is used.
        manager = ExecutionManager.getInstance(accountConfig.getContainerConfig());
      }
      _details = manager.getExecutionDetails(this, accountConfig);
    }
    return _details;
  }
  
  /**
   * Returns the execution details for this task.
   * <p>
   * This is a convenience version of {@linkplain #getExecutionDetails(AccountConfig, ExecutionManager) this method}.
   *
   * @param accountConfig
   *        the account configuration information
   *
   * @return the execution details
   */
  public ExecutionDetails getExecutionDetails(AccountConfig accountConfig) {
    return getExecutionDetails(accountConfig, null);
  }
  
  /**
   * Returns the execution details for this task if they have already been realized.
   *
   * @return the execution details
   */
  ExecutionDetails getExecutionDetailsIfAvailable() {
    return _details;
  }
  
  /**
   * Returns the configuration which determines the persistence behavior during the execution.
   *
   * @param accountConfig
   *        the account configuration information
   *
   * @return the configuration which determines the persistence behavior during the execution
   */
  public PersistenceConfig getPersistenceConfig(AccountConfig accountConfig) {
    // The result is cached on first call. Later calls return it regardless of the accountConfig
    // they pass.
    if (_persistenceConfig == null) {
      _persistenceConfig = ExecutionManager.getExecutionPersistence(accountConfig, this);
    }
    return _persistenceConfig;
  }
  
  @Override
  public int hashCode() {
    // This must stay consistent with equals, which compares only the execution ID.
    return getExecutionId().hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    // Two configurations are equal when their execution IDs match, even if every other field
    // differs.
    return this == o || (o != null && getClass() == o.getClass()
        && getExecutionId().equals(((ExecutionTaskConfig) o).getExecutionId()));
  }  
  
  @Override
  public String toString() {
    return "ExecutionTaskConfig " + getAccountId()
      + ", proc: " + getComponentId()
      + ", id: " + getExecutionId()
      + "(dir: " + getDirectory()
      + ", source: " + getSource()
      + (getTopLevelComponentId() != null ? ", top proc: " + getTopLevelComponentId() : "")
      + (getTrackedExecutionId() != null ? ", tracked exec: " + getTrackedExecutionId() : "")
      + ")";
  }
  
  /**
   * Returns the specified value as raw field form, suppressing it if it equals the defined default.
   *
   * @param <E>
   *        the specific enumeration
   * @param newValue
   *        the explicit value to compare against the default
   * @param defValue
   *        the default value used in place of a {@code null} value
   *
   * @return the raw suppressed value as it should be stored in a non-null field (or {@code null} if it should be
   *         ignored); this can be recovered as-is via {@link #toExternalValue(Enum, Enum)}
   */
  static <E extends Enum<E>> E toInternalValue(E newValue, E defValue) {
    // Enum constants are singletons, so identity comparison is enough. Both the default and null
    // are stored as null; for example, setWorkload(GENERAL) stores null.
    return newValue != defValue ? newValue : null;
  }

  /**
   * Converts the specified raw field form to an independent public value.
   *
   * @param <E>
   *        the specific enumeration
   * @param value
   *        the raw stored value
   * @param defValue
   *        the default value used in place of a {@code null} value
   *
   * @return the provided value if non-null; otherwise, the default value
   */
  static <E extends Enum<E>> E toExternalValue(E value, E defValue) {
    // This inverts toInternalValue, so a stored null reads back as the default.
    return value == null ? defValue : value;
  }
  
  /**
   * Creates an execution configuration to be used with the specified recovered execution.
   *
   * @param executionId
   *        the ID of the recovered execution
   * @param accountConfig
   *        the per-account configuration information
   * @param componentId
   *        the ID of the process being executed
   * @param directory
   *        the location of the process being executed
   * @param startTime
   *        the time this execution was recorded as starting
   *
   * @return the execution task configuration to be used with the recovered execution
   */
  public static ExecutionTaskConfig createRecovered(String executionId, AccountConfig accountConfig,
      String componentId, String directory, long startTime) {
    // RECOVERED is not submittable. The original execution ID and start time are reused, and with
    // no top-level values the result is a top-level execution.
    return new ExecutionTaskConfig(executionId, accountConfig, componentId, Source.RECOVERED, directory,
        startTime, null, null, null, null, null);
  }
}
