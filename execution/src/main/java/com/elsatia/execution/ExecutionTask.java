/*
 * Runs one process execution for an account, either top-level or nested under a parent task, and
 * gathers its outcome into one ExecutionResponse. The constructor copies identity and settings
 * from an ExecutionTaskConfig and builds a STARTED ExecutionRecord. A nested task takes its
 * persistence config, alert handler and document cache context from its parent. call() registers
 * the task as current, runs setup, hands control to the ExecutionCallable, then close waits for
 * child executions, releases resources, finishes status events and may write the response.
 * Children sit in two concurrent queues so cancel can pass a reason down and their failures can be
 * folded into this task's response.
 */
package com.elsatia.execution;

import com.elsatia.component.ComponentFactory;
import com.elsatia.component.PrimaryComponent;
import com.elsatia.component.ProcessAttachmentManager;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.PersistenceConfig;
import com.elsatia.container.config.PersistenceHoldability;
import com.elsatia.container.config.StatusEventManager;
import com.elsatia.container.config.quota.LongQuota;
import com.elsatia.documentcache.api.CacheIndexService;
import com.elsatia.documentcache.api.DocumentCacheContext;
import com.elsatia.documentcache.api.DocumentCacheInstance;
import com.elsatia.execution.persistence.ExecutionHistoryPersistenceManager;
import com.elsatia.execution.scripting.ExecutableScript;
import com.elsatia.model.platform.Component;
import com.elsatia.model.platform.RerunDocuments;
import com.elsatia.transform.function.FunctionLoader;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.SmallMap;
import com.elsatia.util.StringUtil;
import com.elsatia.util.concurrent.Cancellable;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * Represents an execution of process.  They may be top-level processes, sub-processes, or any other kind of process.
 * Each execution is given a unique ID.
 * <p/>
 * Implements the Callable interface, and so is schedulable through the ExecutorService.
 */
public final class ExecutionTask implements Callable<ExecutionResponse>, ExecutionContext, ExecutionInfo, Cancellable {
    private static final Logger LOG = LogUtil.getLogger(ExecutionTask.class);

    /**
     * Reason stored by cancel when it is called without a reason, including through the
     * one-argument cancel.
     */
    public static final String MANUAL_CANCEL_MSG = "Process has been manually cancelled";
    public static final String MANUAL_KILL_MSG = "Process has been manually force cancelled";
    public static final String EXCEEDED_TIME_MSG = "Process exceeded maximum execution time limit";
    public static final String ABANDON_CANCEL_MSG = "Cancelled process has been abandoned";
    /**
     * Reason stop uses when it is called with a null reason.
     */
    public static final String UNKNOWN_FAILURE_MSG = "Unknown failure occurred";
    public static final String ABORT_CRASHED_MSG = "Process aborted due to Atom crash";
    public static final String DISCARD_SYSTEM_LOAD_MSG = "Process discarded due to system load";
    /**
     * Milliseconds stopChild waits for a cancelled child to finish before it falls back to
     * stopping that child outright.
     */
    private static final long CHILD_STOP_TIMEOUT = 5000L;

    /**
     * Execution id of this task; isTopLevelExecution compares it with _topLevelExecutionId to
     * decide whether this task owns the shared top-level resources.
     */
    private final String _id;
    private final AccountConfig _accountConfig;
    private final PersistenceConfig _persistenceConfig;
    private final long _startTime;
    private final ExecutionLogger _baseLogger;
    /**
     * Live record built at construction with status STARTED; stop works on a copy, and close
     * attaches this instance to the response.
     */
    private final ExecutionRecord _record;
    private final String _processId;
    private final String _topLevelProcessId;
    private final String _topLevelExecutionId;
    private final String _trackedExecutionId;
    private final String _deploymentComponentId;
    private final String _directory;
    private final String _topLevelDirectory;
    private final ExecutionTaskConfig.Source _source;
    private final RerunMode _rerunMode;
    private final ExecutionBehavior _behavior;
    private final String _testSessionId;
    private final RerunDocuments _rerunDocuments;
    private final String _originalExecutionId;
    private final int _retryCount;

    private final ExecutionCallable _execution;
    private final AlertHandler _alertHandler;
    /**
     * In-memory property layer checked before persisted properties. A top-level task fills a new
     * Properties from the config, while a nested task uses the config's Properties object as
     * given, so its writes go into that object.
     */
    private final Properties _overrideProperties;
    private final Object _startData;
    private final ExecutionTask _parentTask;
    /**
     * Per-original-document tracker; blacklisting, step counts, per-document loggers and part of
     * the diagnostic flag are all delegated to it.
     */
    private final ExecutionOriginalDocumentTracker _docTracker;
    /**
     * Decides in close whether the final response is written through
     * ExecutionHistoryPersistenceManager.
     */
    private final ExecutionForker.ResponseMode _responseMode;

    /**
     * Set by setHardError and setCancellationReason and never cleared.
     */
    private boolean _hardError;
    /**
     * Key of the status event registered in setup for a trackable nested task; close hands it to
     * finishExecutionEvent and then clears it.
     */
    private String _nestedStatusKey;
    /**
     * Context under which persisted properties are read and written; starts as the process id and
     * can be swapped through setDynamicPropertyContext.
     */
    private String _dynPropContext;
    private String _requestId;

    /**
     * Response returned by call. Failures from this task and its children go through setFailure,
     * and the callable is told only when setFailure returns true.
     */
    private final ExecutionResponse _executionResponse = new ExecutionResponse();
    /**
     * Async children, registered on this task by a nested child's executeNested. Concurrent queues
     * let cancel iterate over children while getChildResult removes each entry once its result has
     * been fetched.
     */
    private final Collection<AsyncChild> _asyncChildResponses = new ConcurrentLinkedQueue<>();
    /**
     * Synchronous child futures from submitChildTask and from a nested child's
     * executeNestedSynchronous; a null entry is tolerated by cancel.
     */
    private final Collection<ExecutionFuture> _syncChildResponses = new ConcurrentLinkedQueue<>();
    // saving the cancel msg so when we start new child tasks, they can be cancelled with a reason
    private volatile String _cancellationReason;
    /**
     * Created lazily by getScriptExecutorManager, and shared with the parent when the singleton
     * scripting engine is enabled.
     */
    private ScriptExecutorManager _scriptMan;
    private final ComponentPropertyStore _componentPropertyStore;
    /**
     * Created lazily by the callable on the first getOverrideHandler call and reused after that.
     */
    private OverrideHandler _overrideHandler;

    /**
     * Inherited from the parent in the constructor, otherwise created in setup; only the top-level
     * task closes it in close.
     */
    private DocumentCacheContext _documentCacheContext;
    /**
     * One entry per cacheId requested through getDocumentCacheInstance; the instances are closed
     * and the map emptied in close.
     */
    private final Map<String, DocumentCacheInstance> _documentCacheInstances = new SmallMap<>();


    /**
     * Package-level shortcut for a user-started top-level task: the config has no id or start
     * data, there is no parent, and ResponseMode NONE means close never writes the response.
     */
    ExecutionTask(AccountConfig accountConfig, ExecutionCallable execution) {
        this(accountConfig, execution,
            new ExecutionTaskConfig(accountConfig, null, ExecutionTaskConfig.Source.USER, null), null,
            ExecutionForker.ResponseMode.NONE);
    }

    /**
     * Field order matters here: _execution, _id, _topLevelExecutionId and _parentTask must be set
     * before createStartedRecord and loadPersistenceConfig, which read them.
     */
    public ExecutionTask(AccountConfig accountConfig, ExecutionCallable execution, ExecutionTaskConfig taskConfig,
        final ExecutionTask parentTask, ExecutionForker.ResponseMode responseMode) {
        _id = taskConfig.getExecutionId();
        _accountConfig = accountConfig;
        _startTime = taskConfig.getStartTime();
        _execution = execution;
        _processId = taskConfig.getComponentId();
        _topLevelExecutionId = taskConfig.getEffectiveTopLevelExecutionId();
        _topLevelProcessId = taskConfig.getEffectiveTopLevelComponentId();
        _trackedExecutionId = taskConfig.getEffectiveTrackedExecutionId();
        _deploymentComponentId = taskConfig.getDeploymentComponentId();
        _directory = taskConfig.getDirectory();
        _topLevelDirectory = taskConfig.getEffectiveTopLevelDirectory();
        _source = taskConfig.getSource();
        _rerunMode = taskConfig.getRerunMode();
        _rerunDocuments = taskConfig.getRerunDocuments();
        _originalExecutionId = taskConfig.getOriginalExecutionId();
        _retryCount = taskConfig.getRetryCount();
        _behavior = taskConfig.getBehavior();
        _testSessionId = taskConfig.getTestSessionId();
        _startData = taskConfig.getStartData();
        _parentTask = parentTask;
        // createStartedRecord uses isTopLevelExecution, _parentTask and _execution, all assigned
        // above.
        _record = createStartedRecord(taskConfig);
        _requestId = taskConfig.getRequestId();
        _responseMode = responseMode;
        // A nested task may hold its parent's PersistenceConfig instance, so the shared-data flag
        // set below also changes what the parent sees.
        _persistenceConfig = loadPersistenceConfig(taskConfig);
        // With the "only share if needed" option the callable decides, passing false as its second
        // argument; otherwise shared data is always required.
        if(getAccountConfig().getContainerConfig().isOnlyShareDocumentsIfNeeded()) {
            _persistenceConfig.setRequiresSharedData(_execution.isRequireSharedData(this,false));
        } else {
            _persistenceConfig.setRequiresSharedData(true);
        }
        _executionResponse.setPersistenceConfig(_persistenceConfig);
        _dynPropContext = _processId;
        // The property store receives this task; _dynPropContext is set first.
        _componentPropertyStore = new ComponentPropertyStore(this);

        // A top-level task builds its own alert handler from the container config, while a nested
        // one reuses the parent's handler and document cache context.
        if (_parentTask == null) {
            _alertHandler = configureDefaultAlertHandler(_accountConfig);
            _overrideProperties = PropertyUtil.copy(taskConfig.getProperties(), new Properties());
        } else {
            _alertHandler = _parentTask.getAlertHandler();
            _overrideProperties = taskConfig.getProperties();
            _documentCacheContext = _parentTask.getDocumentCacheContext();
        }

        // The logger and document tracker come from the callable and are created last, after all
        // config state is in place.
        _baseLogger = _execution.createBaseLogger();
        _docTracker = _execution.createDocumentTracker();
    }

    /**
     * Reuses the parent's PersistenceConfig object when there is a parent and it has one;
     * otherwise the task config builds a new one for this account.
     */
    private PersistenceConfig loadPersistenceConfig(final ExecutionTaskConfig taskConfig) {
        if (null != _parentTask && null != _parentTask.getPersistenceConfig()) {
            return _parentTask.getPersistenceConfig();
        }

        return taskConfig.getPersistenceConfig(_accountConfig);
    }

    private boolean isTopLevelExecution() {
        return ObjectUtil.equals(_id, _topLevelExecutionId);
    }

    /**
     * Returns null unless the behavior asks for deployment GUID tracking. When the GUID cache is
     * enabled and a primary component is given, that component's GUID is used; otherwise it is
     * looked up by the effective deployment component id. An IOException from that lookup is
     * logged and null is returned.
     */
    private static String getDeploymentGuid(AccountConfig accountConfig, final ExecutionTaskConfig taskConfig,
                                            final PrimaryComponent primaryComponent) {
        // save the deploymentGuid, if it's tracking needed
        if(taskConfig.getBehavior().isTrackDeploymentGuid()) {
            if(accountConfig.getContainerConfig().isDeploymentGuidCacheEnabled() && primaryComponent != null) {
                return primaryComponent.getDeploymentGuid();
            }
            else {
                try {
                    return ProcessAttachmentManager.getDeploymentGuid(taskConfig.getEffectiveDeploymentComponentId(),
                        accountConfig);
                }
                catch(IOException e) {
                    LogUtil.warning(LOG, "Unable to determine deploymentGuid", e);
                }
            }
        }
        return null;
    }
    

    @Override
    public AccountConfig getAccountConfig() {
        return _accountConfig;
    }

    @Override
    public PersistenceConfig getPersistenceConfig() {
        return _persistenceConfig;
    }

    /**
     * The accountConfig argument is not used; the holdability always comes from this task's
     * persistence config.
     */
    @Override
    public PersistenceHoldability getEffectivePersistenceHoldability(final AccountConfig accountConfig) {
        return _persistenceConfig.getHoldability();
    }

    /**
     * Resolves the output overflow quota for this account, defaulting to 0 when no limit applies,
     * and returns the persistence config adjusted to that memory limit by ExecutionManager.
     */
    public PersistenceConfig getOutputPersistenceConfig() {
        long outputLimit = LongQuota.getLimit(getAccountConfig(), getBehavior().getOutputOverflowDataQuota(), 0);

        return ExecutionManager.configureWithMemoryLimit(_persistenceConfig, outputLimit);
    }

    @Override
    public String getAccountId() {
        return getAccountConfig().getAccountId();
    }

    public ContainerConfig getContainerConfig() {
        return getAccountConfig().getContainerConfig();
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getExecutionId() {
        return getId();
    }

    @Override
    public long getStartTime() {
        return _startTime;
    }

    @Override
    public String getName() {
        return _record.getName();
    }

    @Override
    public ExecutionTaskConfig.Source getSource() {
        return _source;
    }
    
    public Logger getLogger() {
        return _baseLogger;
    }

    @Override
    public Logger getBaseLogger() {
        return _baseLogger;
    }

    public String getProcessId() {
        return _processId;
    }

    @Override
    public String getComponentId() {
        return getProcessId();
    }

    @Override
    public String getTopLevelProcessId() {
        return _topLevelProcessId;
    }

    @Override
    public String getTopLevelComponentId() {
        return getTopLevelProcessId();
    }

    public String getTopLevelExecutionId() {
        return _topLevelExecutionId;
    }

    public String getTrackedExecutionId() {
        return _trackedExecutionId;
    }

    @Override
    public String getTopLevelDirectory() {
        return _topLevelDirectory;
    }
    
    /**
     * When no deployment component id was configured, the top-level process id stands in, so a
     * nested process without its own id counts as part of its top-level deployment.
     */
    @Override
    public String getEffectiveDeploymentComponentId() {
        return ObjectUtil.defaultIfNull(getDeploymentComponentId(), getTopLevelProcessId());
    }

    /**
     * Returns the exact value set for deploymentComponentId for this task.  Rarely should you want this method.  In
     * most cases you want to use {@link #getEffectiveDeploymentComponentId()}
     * 
     * @return raw value for the deployment component id.  May be null.
     */
    String getDeploymentComponentId() {
        return _deploymentComponentId;
    }

    public String getProcessName() {
        return _execution.getName();
    }
    
    public Component getProcessComponent() {
        return _execution.getComponent();
    }
    
    public ExecutionRecord getRecord() {
        return _record;
    }

    @Override
    public RerunMode getRerunMode() {
        return _rerunMode;
    }

    public String getOriginalExecutionId() {
        return _originalExecutionId;
    }

    public int getRetryCount() {
        return _retryCount;
    }

    @Deprecated
    public int getCurrentStepNumber() {
        return _execution.getCurrentStepNumber();
    }

    public boolean isNested() {
        return _parentTask != null;
    }

    private boolean isIndependentlyDeployedNestedProcess() {
        // Independently deployed nested processes run as nested executions but their deployment id doesn't match
        // their parent's.
        return isNested() && !ObjectUtil.equals(getEffectiveDeploymentComponentId(),
            _parentTask.getEffectiveDeploymentComponentId());
    }

    public ExecutionTask getParent() {
        return _parentTask;
    }

    @Override
    public OverrideHandler getOverrideHandler() {
        // Lazy creation without locking assumes the handler is requested from the task's own
        // thread.
        if (_overrideHandler == null) {
            _overrideHandler = _execution.createOverrideHandler();
        }
        return _overrideHandler;
    }

    /**
     * Passes a null reason, so a first cancellation through this method records MANUAL_CANCEL_MSG.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return cancel(mayInterruptIfRunning, null);
    }

    /**
     * The first reason is kept even when cancel is called again, but each call still forwards its
     * own reason argument (possibly null) to every child. It always returns true.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning, String reason) {
        // record cancellation so that we are aware that cancellation has been called
        if (_cancellationReason == null) {
            _cancellationReason = reason != null ? reason : MANUAL_CANCEL_MSG;
        }

        // Each child is cancelled inside its own try block, so one failing child does not stop the
        // rest from being cancelled.
        for (final ExecutionFuture future : _syncChildResponses) {
            try {
                if (future != null) {
                    future.cancel(mayInterruptIfRunning, reason);
                }
            } catch (Throwable t) {
                LogUtil.warning(LOG, "Failed cancelling sync child", t);
            }
        }

        for (final AsyncChild child : _asyncChildResponses) {
            try {
                if (child.future != null) {
                    child.future.cancel(mayInterruptIfRunning, reason);
                }
            } catch (Throwable t) {
                LogUtil.warning(LOG, "Failed cancelling child " + child.name, t);
            }
        }
        return true;
    }

    /**
     * Cancels the task and its children if not already cancelled, then hands the callable an
     * ABORTED copy of the record carrying a CancellationException with the reason. Example: a
     * start time of 1000 and a current time of 4000 give an elapsed time of 3000 ms.
     */
    public void stop(String reason) {
        if (reason == null) {
            reason = UNKNOWN_FAILURE_MSG;
        }
        if (!isCancelled()) {
            cancel(true, reason);
        }
        // Works on a copy so the live _record, which close later attaches to the response, keeps
        // its own state.
        final ExecutionRecord failureRecord = _record.copy();
        final long endTime = System.currentTimeMillis();
        failureRecord.setEndTime(endTime);
        failureRecord.setElapsedTime(endTime - getStartTime());
        failureRecord.setStatus(ExecutionRecord.Status.ABORTED);
        failureRecord.setError(new CancellationException(reason));
        _execution.stop(failureRecord);
    }

    public boolean isCancelled() {
        return _cancellationReason != null;
    }

    @Override
    public String getCancellationReason() {
        return _cancellationReason;
    }

    @SuppressWarnings("unchecked")
    private static AlertHandler configureDefaultAlertHandler(AccountConfig accountConfig) {
        AlertHandler alertHandler = null;
        // Configure default handler here
        String alertHandlerClass = accountConfig.getContainerConfig().getAlertHandlerClass();
        if (alertHandlerClass != null) {
            try {
                // asSubclass throws ClassCastException for a class outside the AlertHandler
                // hierarchy, and the catch below handles it.
                Class<? extends AlertHandler> alertClazz = Class.forName(alertHandlerClass).asSubclass(AlertHandler.class);
                Constructor<? extends AlertHandler> cons = null;
                try {
                    cons = alertClazz.getConstructor(AccountConfig.class);
                } catch (NoSuchMethodException e) {
                    // try again with no-arg Constructor
                }
                if (cons != null) {
                    alertHandler = cons.newInstance(accountConfig);
                } else {
                    cons = alertClazz.getConstructor();
                    alertHandler = cons.newInstance();
                }
            } catch (Exception e) {
                LogUtil.warning(LOG, e.getMessage(), e);
            }
        }
        return alertHandler;
    }
    
    public RerunDocuments getRerunDocuments() {
        return _rerunDocuments;
    }

    @Override
    public ExecutionBehavior getBehavior() {
        return _behavior;
    }
    
    @Override
    @Deprecated
    public ExecutionMode getExecutionMode() {
        return _behavior.getMode();
    }
    
    public String getTestSessionId() {
        return _testSessionId;
    }
    
    /**
     * Returns the dynamic property context for this task.  
     */
    public String getDynamicPropertyContext() {
        return _dynPropContext;
    }
    
    /**
     * Sets the dynamic property context for this task.  
     * <p>
     * Dynamic process properties that are set for this task get persisted relative to that context.
     * <p>
     * The default is that each usage of a nested task uses its own subcontext based on the process id of the sub-process.
     * 
     * @param  newContext new dynamic property context
     * @return the old dynamic property context
     */
    public String setDynamicPropertyContext(String newContext) {
        // Callers that switch context can restore the earlier one by passing the returned value
        // back.
        String oldContext = _dynPropContext;
        _dynPropContext = newContext;
        return oldContext;
    }
    
    @Override
    public Set<String> getPropertyKeys() {
        // Only in-memory keys are listed; keys that exist only in the persisted store under
        // _dynPropContext are not included.
        return _overrideProperties.stringPropertyNames();
    }
    
    public String getProperty(String name, String defaultValue) {
        final String value = getProperty(name);
        // An empty value counts as missing, so a property stored as "" yields defaultValue.
        if (!StringUtil.isEmpty(value)) {
            return value;
        }

        return defaultValue;
    }
    
    @Override
    public String getProperty(String name) {
        // In-memory values win. The persisted store for the current dynamic property context is
        // consulted only when the key is absent in memory.
        String value = _overrideProperties.getProperty(name);
        // missing in memory, fall back to the persisted properties
        if (value == null) {
            value = ExecutionPropertiesFactory.getInstance(getAccountConfig()).getProperty(_dynPropContext, name);
        }
        return value;
    }

    public void setProperty(String name, String value) {
        setProperty(name, value, false);
    }
    
    public void setProperty(String name, String value, boolean persist) {
        // A null value leaves the in-memory entry unchanged, but with persist set the null is
        // still passed to the persisted store.
        if (value != null) {
            _overrideProperties.setProperty(name, value);
        }
        if (persist) {
            ExecutionPropertiesFactory.getInstance(getAccountConfig()).setProperty(_dynPropContext, name , value);
        }
    }

    void setPropertyIfAbsent(String name, String value, boolean persist) {
        // With persist set, only the persisted store is touched, using UPDATE_IF_ABSENT, and
        // memory is left alone. Otherwise memory is set only for a non-null value whose key is not
        // already present.
        if (persist) {
            ExecutionPropertiesFactory.getInstance(getAccountConfig()).setProperty(_dynPropContext, name, value, false,
                ExecutionPropertiesFactory.UPDATE_IF_ABSENT);
        } else if (value != null && !_overrideProperties.containsKey(name)) {
            _overrideProperties.setProperty(name, value);
        }
    }
    
    public void setDefinedProperty(String componentId, String propertyKey, String value) {
        _componentPropertyStore.setProperty(componentId, propertyKey, value);
    }
    
    public String getDefinedProperty(String componentId, String propertyKey) {
        return _componentPropertyStore.getProperty(componentId, propertyKey);
    }

    public Properties getProperties() {
        // Returns the live Properties object, so changes made by callers affect this task's
        // lookups.
        return _overrideProperties;
    }

    public Properties getPersistedProperties() {
        // Reads every persisted property under the current dynamic property context, not the
        // in-memory overrides.
        return ExecutionPropertiesFactory.getInstance(getAccountConfig()).getAllProperties(_dynPropContext);
    }

    @Override
    public <T> T getStartData(Class<T> clazz) {
        // Returns null both when there is no start data and when it is not an instance of the
        // requested type.
        if (clazz.isInstance(_startData)) {
            return clazz.cast(_startData);
        }
        return null;
    }

    public ExecutionCallable getCallable() {
        return _execution;
    }

    @Override
    public ExecutionDynamicDataSource getDynamicDataSource() {
        return _execution.getDynamicDataSource();
    }

    /**
     * Returns the directory containing all history logging files. This is the main location for the execution logging
     * data handled by the platform, such as logs, original documents, errors, and test messages.
     * 
     * @deprecated utilize more specific directory accessors like 
     * {@link #getOriginalDocumentsDirectory()} or {@link #getProcessLogDirectory()}
     * 
     * @return history directory
     */
    @Deprecated
    public File getHistoryDirectory() {
        return ExecutionManager.getExecutionHistoryDirectory(getAccountConfig(), getExecutionId());
    }

    /**
     * @return directory holding the process logs
     */
    public File getProcessLogDirectory() {
        // This and the three directory accessors below all resolve to the same history directory
        // for this execution id.
        return getHistoryDirectory();
    }

    /**
     * @return directory holding the original documents created by the process
     */
    public File getOriginalDocumentsDirectory() {
        return getHistoryDirectory();
    }

    /**
     * @return directory holding the deferred documents created by the process
     */
    public File getDeferredDocumentsDirectory() {
        return getHistoryDirectory();
    }
    
    /**
     * @return directory holding the test message queue data
     */
    public File getTestMessageQueueDirectory() {
        return getHistoryDirectory();
    }
    
    public File getCurrentDirectory() {
        return ExecutionManager.getCurrentDirectory(getAccountConfig());
    }

    public File getErrorDirectory() {
        return ExecutionManager.getErrorDirectory(getAccountConfig());
    }
    
    public AlertHandler getAlertHandler() {
        return _alertHandler;
    }
    
    public ExecutionOriginalDocumentTracker getOriginalDocumentTracker() {
        return _docTracker;
    }
    
    @Override
    public void incrementSteps(String origDocIds) {
        _docTracker.incrementSteps(origDocIds);
    }
    
    @Override
    public boolean isInBlacklist(final String origDocIds) {
        return _docTracker.isInBlacklist(origDocIds);
    }

    public void blacklistDocs(String origDocIds) {
        // Delegates with no failure and, through the two-argument overload, no data context.
        blacklistDocs(origDocIds, null);
    }
    
    public void setRetryable(String origDocIds, boolean retryable) {
        _docTracker.setRetryable(origDocIds, retryable);
    }
    
    @Override
    public void blacklistDocs(String origDocIds, Throwable failure) {
        _docTracker.blacklistDocs(origDocIds, failure, null);
    }

    /**
     * Mark the source documents for the given combined document IDs and failure as blacklisted/failed,
     * logging it with the passed in data context
     */
    @Override
    public void blacklistDocs(String origDocIds, Throwable failure, Object dataContext) {
        _docTracker.blacklistDocs(origDocIds, failure, dataContext);
    }
    
    @Override
    public ExecutionLogger getExecutionLogger(String origDocIds) {
        return _docTracker.getExecutionLogger(origDocIds);
    }
    
    @Override
    public void combineDocs(String origDocIds) {
        _docTracker.combineDocs(origDocIds);
    }
    
    @Override
    public void closeExecutionLogger(Logger lg) {
        _docTracker.closeExecutionLogger(lg);
    }

    private void loadExecutionProperties() {
        // Merges the callable's override properties without replacing keys already in memory.
        // Example: memory {a=1} with execProps {a=2, b=3} becomes {a=1, b=3}. Nested processes in
        // the same deployment skip the merge entirely.
        Properties execProps = _execution.getOverrideProperties();
        if (isNested() && !isIndependentlyDeployedNestedProcess()) {
            /**
             * Nested processes share properties with their parents when ran within the same deployment
             */
        } else if (execProps != null) {
            for (String key : execProps.stringPropertyNames()) {
                if (!_overrideProperties.containsKey(key)) {
                    _overrideProperties.put(key, execProps.getProperty(key));
                }
            }
        }
    }

    /**
     * Anything submitted through this method gets submitted as a child task of this execution
     */
    public ExecutionFuture submitChildTask(ExecutionTaskConfig childTaskConfig) {
        // The submitted child is tracked as a synchronous child of this task, and it is cancelled
        // at once if this task was already cancelled.
        return addSynchronousChild((ExecutionFuture) ExecutionManager.getInstance(getContainerConfig())
            .submit(childTaskConfig, true));
    }

    /**
     * Sub-process executions get submitted as a child task of the parent executions
     */
    public void executeNested(ExecutionResponse.ParentBehavior parentBehavior, String childName) {
        // Must be called on the nested task itself; the resulting future is registered with the
        // parent's async children, not this task's.
        if (!isNested()) {
            throw new IllegalStateException("Current task is not configured as a nested task");
        } else if (parentBehavior == null) {
            throw new IllegalArgumentException("parentBehavior may not be null");
        }
        ExecutionFuture future = ExecutionManager.getInstance(getContainerConfig()).executeNestedAsynchronous(this);
        // The parent uses parentBehavior and childName when it later waits for this child and
        // decides whether its failure counts.
        _parentTask.addAsynchronousChild(new AsyncChild(future, parentBehavior, childName));
    }

    /**
     * Executes this task synchronously as a child task of the parent executions
     * 
     * @return ExecutionFuture associated to the created nested execution. 
     */
    public ExecutionFuture executeNestedSynchronous() {
        // The future is recorded among the parent's synchronous children, so the parent waits for
        // it and treats its failure as FAIL.
        if (!isNested()) {
            throw new IllegalStateException("Current task is not configured as a nested task");
        }
        ExecutionFuture future = ExecutionManager.getInstance(getContainerConfig()).executeNestedSynchronous(this);
        return _parentTask.addSynchronousChild(future);
    }
    
    /**
     * Check if either execution task level or an original document tracked diagnostic mode is set and also allowed
     *
     * @return diagnostic mode switch
     */
    public boolean isDiagnosticMode() {
        // Diagnostic mode needs two things: it must be requested by the behavior or by the
        // document tracker, and the behavior must allow it.
        return (getBehavior().isDiagnosticMode() || _docTracker.isDiagnosticMode()) &&
                getBehavior().isAllowDiagnosticMode();
    }

    public boolean isHardError() {
        return _hardError;
    }

    @Override
    public void setHardError(Throwable t) {
        // The hard-error flag is set even when setFailure returns false; the callable's
        // handleHardError runs only when it returns true.
        _hardError = true;
        if(_executionResponse.setFailure(t)) {
            _execution.handleHardError(t);
        }
    }

    private void setChildError(final ExecutionResponse childResponse, String childType) {
        // A child response with no thrown value skips the log below but is still passed to
        // setFailure.
        final Throwable childThrown = childResponse.getThrown();
        if(_executionResponse.setFailure(childThrown)) {
            _execution.handleChildError(childResponse);
        }
        if (childThrown != null) {
            LogUtil.severe(_baseLogger, childType + " child execution failed: " + childThrown, childThrown);
        }
    }

    public void setCancellationReason() {
        // Copies the stored reason, which is null if the task was never cancelled, onto the
        // response and marks a hard error.
        _hardError = true;
        _executionResponse.setCancellationReason(_cancellationReason);        
    }

    public ExecutionResponse getExecutionResponse() {
        return _executionResponse;
    }

    @Override
    public String getDirectory() {
        return _directory;
    }

    private void addAsynchronousChild(AsyncChild asyncChild) {
        // A child added after cancellation is cancelled at once with the stored reason, so late
        // children do not keep running.
        _asyncChildResponses.add(asyncChild);
        if (isCancelled() && asyncChild.future != null) {
            asyncChild.future.cancel(true, _cancellationReason);
        }
    }

    private ExecutionFuture addSynchronousChild(ExecutionFuture syncChild) {
        _syncChildResponses.add(syncChild);
        // Same late-cancellation rule as for async children; a null future is added to the queue
        // but never cancelled here.
        if (isCancelled() && syncChild != null) {
            syncChild.cancel(true, _cancellationReason);
        }
        return syncChild;
    }

    /**
     * Waits for any children that should influence this process execution result. This method waits only for children
     * configured to be influential on the parent process's results.
     * 
     * @return list of responses tracked by the influential children. May be empty, but never {@code null}
     */
    public List<ExecutionResponse> waitForInfluentialChildren() {
        // Synchronous children are always waited for, while async children marked IGNORE are
        // skipped and remain queued for close to collect.
        return waitForChildren(false);
    }

    /**
     * Waits on all child executions and hands their results to the callable.
     */
    public void waitForChildren() {
        // Waits for every child, including IGNORE ones, and gives the callable their responses
        // only when at least one response was collected.
        List<ExecutionResponse> responses = waitForChildren(true);
        if (!CollectionUtil.isEmpty(responses)) {
            _execution.handleClosingChildResults(responses);
        }
    }
    
    private List<ExecutionResponse> waitForChildren(boolean waitForAll) {
        // Returns early without logging when both queues are empty.
        if (CollectionUtil.isEmpty(_asyncChildResponses) && CollectionUtil.isEmpty(_syncChildResponses)) {
            return Collections.emptyList();
        }
        
        long startTime = System.currentTimeMillis();
        List<ExecutionResponse> responses = new ArrayList<>();
        // Synchronous children always count with FAIL behavior, so any failure among them becomes
        // this task's failure. getChildResult removes each entry while this loop runs, which the
        // weakly consistent ConcurrentLinkedQueue iterator allows.
        for (Iterator<ExecutionFuture> iter = _syncChildResponses.iterator(); iter.hasNext();) {
            ExecutionResponse er = getChildResult(iter.next(), ExecutionResponse.ParentBehavior.FAIL,
                "Unknown child task", null);
            responses.add(er);
            if (!er.isSuccess()) {
                setChildError(er, "Sync");
            }
        }
        for (Iterator<AsyncChild> iter = _asyncChildResponses.iterator(); iter.hasNext();) {
            AsyncChild asyncChild = iter.next();
            // An async child marked IGNORE is waited for only when waitForAll is set, and even
            // then its failure is not recorded on this task.
            if (waitForAll || asyncChild.parentBehavior != ExecutionResponse.ParentBehavior.IGNORE) {
                ExecutionResponse er = getChildResult(asyncChild.future, asyncChild.parentBehavior, asyncChild.name, asyncChild);
                responses.add(er);
                if (!er.isSuccess() && er.getParentBehavior() != ExecutionResponse.ParentBehavior.IGNORE) {
                    setChildError(er, "Async");
                }
            }
        }
        if (!responses.isEmpty()) {
            long endTime = System.currentTimeMillis();
            // Example: three children finishing 250 ms after the wait started log "Waited for 3
            // child process(es) in 250 ms."
            _baseLogger.info("Waited for " + responses.size() + " child process(es) in " + (endTime - startTime) + " ms.");
        }
        
        return responses;
    }
    
    @Override
    public ScriptExecutor getScriptExecutor(String languageName, String script, boolean useCache) {
        // The script is marked as a test run whenever a non-blank test session id is present;
        // caching, digest method and cache path come from the arguments and config.
        return getScriptExecutorManager().getScriptExecutor(
            new ExecutableScript(getAccountConfig().getLocalOrSharedScriptCachePath(), languageName, script,
                getProcessId(), getContainerConfig().getScriptDigestMethod(), 
                StringUtils.isNotBlank(getTestSessionId()), useCache));
    }

    private ScriptExecutorManager getScriptExecutorManager() {
        if (_scriptMan == null) {
            // With the singleton engine enabled, each nested task resolves its manager through its
            // parent, all the way up to the top-level task's manager.
            if (_parentTask != null && getContainerConfig().isEnableSingletonScriptingEngine()) {
                _scriptMan = _parentTask.getScriptExecutorManager();
            } else {
                _scriptMan = new ScriptExecutorManager();
            }
        }
        return _scriptMan;
    }

    @Override
    public Map<Object, Closeable> getExecutionCache() {
        return _execution.getExecutionCache();
    }

    @Override
    public ExecutionResponse call() {
        try {
            // Setup runs inside the try, so its failures are logged like any other and close still
            // runs.
            ExecutionManager.setCurrent(this);
            setup();

            // Logs only when the thread has no context class loader and the container has that
            // logging switched on.
            if (Thread.currentThread().getContextClassLoader() == null &&
                getContainerConfig().isNullClassloaderLoggingEnabled()) {
                LogUtil.info(LOG, "Starting Process Execution. ClassLoader is null. Execution Id: " + _id + 
                                    ", ProcessId: "  + _processId);
            }
            
            // Any Throwable from the callable is logged and not rethrown; the caller always
            // receives _executionResponse after close has finished.
            getCallable().call();
        } catch (Throwable t) {
            LogUtil.severe(_baseLogger, "Unhandled failure in task execution", t);
        } finally {
            close();
            // The current-task registration is removed only after close, so close and child
            // waiting still run with this task registered.
            ExecutionManager.removeCurrent();
        }
        return _executionResponse;
    }

    /**
     * If, for the specified cacheId, the document cache index service supports document caching and this task has been
     * set up for it, the method will return a corresponding cache instance. Otherwise, a {@code null} is returned.
     * This method will cache the value such that this step will return the same instance, or {@code null}, for
     * every cacheId requested from one task
     *
     *
     * @param cacheId     The cache ID.
     * @return a cache instance, or {@code null} if document cache is not supported.
     */
    @Override
    public DocumentCacheInstance getDocumentCacheInstance(String cacheId) {
        // atomically cache the result of this so that we do not retry to instantiate the instance per task per cacheid
        return _documentCacheInstances.computeIfAbsent(cacheId, k -> {

            // Without a cache context the computed value is null. Unlike the constructor, this
            // asks the callable about shared data with true as its second argument.
            DocumentCacheContext dcc = _documentCacheContext;
            DocumentCacheInstance computedInstance = null;
            if (dcc != null) {
                computedInstance = dcc.getDocumentCacheInstance(cacheId, getDirectory(),
                        _execution.isRequireSharedData(this, true));
            }
            return computedInstance;
        });
    }

    private void setup() {
        // A trackable nested task registers a STARTED status event naming its parent and keeps the
        // key so close can finish that event.
        if (isNested() && getBehavior().isTrackable(ExecutionBehavior.ProcessTracking.NORMAL)) {
            // Register event that we are running this sub-process
            _nestedStatusKey = getContainerConfig().getStatusEventManager().addEvent(
                    new ExecutionEvent(_accountConfig, "process.execution",  getName(), _parentTask.getName(), 
                    new Date(getStartTime()), null, ExecutionRecord.Status.STARTED, getId()));
        }
        // Properties are merged before the callable runs, so its first getProperty calls see the
        // merged values.
        loadExecutionProperties();
        // The context is null here for a top-level task, or for a nested task whose parent had
        // none. A context is created per top-level execution id only if a CacheIndexService is
        // available; otherwise getDocumentCacheInstance yields null.
        if (_documentCacheContext == null) {
            CacheIndexService cacheIndexService = CacheIndexService.Lookup.getInstance(_accountConfig.getContainerConfig());
            if (cacheIndexService != null) {
                _documentCacheContext = cacheIndexService.init(_accountConfig, getTopLevelExecutionId());
            }
        }
    }

    /**
     * Ensures closure of all open resources within this execution task. 
     * Closing is done for both parent and children tasks.
     */
    private void close() {
        // Children are awaited first so their failures reach the response before the record and
        // response are finalised; the finally block then runs even if waiting or any close step
        // throws.
        try {
            try {
                waitForChildren();
                IOUtil.closeQuietly(_execution);
                // Only a task without a parent closes the alert handler, because nested tasks
                // reuse their parent's.
                if (!isNested() && getAlertHandler() != null) {
                    try {
                        getAlertHandler().close();
                    } catch (Exception e) {
                        LogUtil.infoDebug(_baseLogger, "Error occurred closing alert handler.", e);
                    }
                }
                if (_docTracker != null) {
                    _docTracker.close();
                }

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Flushing loggers");
                }

                // This is only the current logger; if this task is a nested process, all logging must be complete
                // by now.         
                _baseLogger.closeCurrentLogger();

            } finally {
                // Status event completion, response writing and cache cleanup sit in finally so
                // they happen even when a close step above fails.
                if (isNested()) {
                    finishExecutionEvent(getAccountConfig(), _nestedStatusKey, _record, getBehavior());
                    _nestedStatusKey = null;
                }
                // The live record goes onto the response before returnResults, so any written
                // response carries it.
                _executionResponse.setRecord(_record);
                if (_responseMode.isReturnPersistentResults()) {
                    returnResults();
                }
                IOUtil.closeQuietly(_documentCacheInstances.values());
                _documentCacheInstances.clear();
                // Only the top-level task purges temp data and closes the cache context, which its
                // nested tasks share.
                if (isTopLevelExecution()) {
                    ExecutionManager.instantPurgeTempData(_persistenceConfig, _accountConfig);
                    IOUtil.closeQuietly(_documentCacheContext);
                }

            }
        } catch (Throwable t) {
            // Any failure during close is logged at debug level, and call still returns the
            // response.
            LogUtil.warnDebug(LOG, "Failed closing " + this, t);
        }
    }
    
    private void returnResults() {
        // A write failure is logged at info-debug level for a cancelled task and as severe
        // otherwise; it is never rethrown.
        try {
            ExecutionHistoryPersistenceManager.getInstance()
                .writeExecutionResponse(getAccountConfig(), getExecutionId(), _executionResponse);
        } catch(Throwable t) {
            if(isCancelled()) {
                LogUtil.infoDebug(LOG, "Failed returning results for " + this, t);
            } else {
                LogUtil.severe(LOG, "Failed returning results for " + this, t);                
            }
        }
    }

    
    /************************************************************************************************************
     * Begin utility methods for dealing with record creation
     ************************************************************************************************************/
    
    private ExecutionRecord createStartedRecord(ExecutionTaskConfig taskConfig) {
        // Without details from the config, a default with the process name is used, so the record
        // is named after the process.
        ExecutionDetails details = taskConfig.getExecutionDetailsIfAvailable();
        if (details == null) {
            // Create a dummy details here and use the processName as the default proposed name.
            details = new ExecutionDetails(_execution.getName(), true, null, false);
        }
        ExecutionRecord record = createRecord(taskConfig, _accountConfig, details, _execution.getPrimaryComponent());
        // Data sizes start at 0; counts are zeroed in createRecord.
        record.setInboundDataSize(0);
        record.setOutboundDataSize(0);

        record.setStatus(ExecutionRecord.Status.STARTED);
        record.setTopLevelProcessId(taskConfig.getEffectiveTopLevelComponentId());

        // Save the parent execution id only when the parent is not itself the top level execution
        if (!isTopLevelExecution() && _parentTask != null) {
            String ppid = _parentTask.getExecutionId();
            if (!ObjectUtil.equals(ppid, taskConfig.getEffectiveTopLevelExecutionId())) {
                record.setParentExecutionId(ppid);
            }
        }
        return record;
    }

    static ExecutionRecord createEnqueuedRecord(ExecutionTaskConfig taskConfig, AccountConfig accountConfig,
        ExecutionDetails details) {
        PrimaryComponent primaryComponent = null;
        // The primary component is fetched only when the GUID cache is enabled; otherwise
        // getDeploymentGuid looks the GUID up directly.
        if (accountConfig.getContainerConfig().isDeploymentGuidCacheEnabled()) {
            primaryComponent = ComponentFactory.getInstance(accountConfig).
                getPrimaryComponent(taskConfig.getEffectiveTopLevelComponentId(), taskConfig.getEffectiveTopLevelDirectory());
        }
        ExecutionRecord record = createRecord(taskConfig, accountConfig, details, primaryComponent);
        // createRecord returns null only when taskConfig or accountConfig is null, and that case
        // is turned into an exception here.
        if (record == null) {
            throw new IllegalArgumentException("Could not create a Execution Record due to null task config or account config.");
        }
        record.setStatus(ExecutionRecord.Status.ENQUEUED);
        return record;

    }

    private static ExecutionRecord createRecord(ExecutionTaskConfig taskConfig, AccountConfig accountConfig,
                                                ExecutionDetails details, PrimaryComponent primaryComponent) {
        // Null inputs yield null, and each caller handles that differently: an exception, a null
        // return, or an assumption of non-null config.
        if (taskConfig == null || accountConfig == null) {
            return null;
        }
        final ExecutionRecord record = new ExecutionRecord(accountConfig, taskConfig.getExecutionId());
        record.setInboundDataCount(0);
        record.setOutboundDataCount(0);
        record.setErrorDataCount(0);
        record.setStartTime(taskConfig.getStartTime());
        // The date group is derived from the config's start time, so records of one execution
        // share a date directory.
        record.setDateGroup(ContainerConfig.formatDateDirectory(taskConfig.getStartTime()));

        record.setProcessId(taskConfig.getComponentId());
        record.setLauncherId(taskConfig.getLauncherId());
        record.setRerun(taskConfig.getRerunMode().isRerun());
        record.setRetryCount(taskConfig.getRetryCount());
        record.setOriginalExecutionId(taskConfig.getOriginalExecutionId());
        record.setExecutionInitiationMode(getExecutionInitiationMode(taskConfig));
        record.setDeploymentGuid(getDeploymentGuid(accountConfig, taskConfig, primaryComponent));
        record.setRequestID(taskConfig.getRequestId());
        if (details == null) {
            details = taskConfig.getExecutionDetailsIfAvailable();
        }
        // Name precedence: the given details, then details from the config, then "Execution "
        // followed by the execution id.
        String name = details != null ? details.getName() : "Execution " + taskConfig.getExecutionId();
        
        record.setName(name);
        
        // The top-level execution id is stored only on records of non-top-level executions.
        if(!taskConfig.isTopLevelExecution()) {
            record.setTopLevelExecutionId(taskConfig.getEffectiveTopLevelExecutionId());
        }
        return record;
    }
    
    @Override
    public void configureFunctionExecutor(FunctionLoader loader) {
        _execution.configureFunctionExecutor(loader);
    }
    

    @Override
    public String toString() {
        return "ExecutionTask[" + _id + "] " + getProcessId() + "(" + getDirectory() + ")";
    }

    static ExecutionRecord createFailureRecord(ExecutionSubmission taskSubmission, ExecutionRecord.Status status,
                                               Throwable failure) {
        // A null submission yields null. This path never records an elapsed time.
        if(taskSubmission == null) {
            return null;
        }
        return createFailureRecord(taskSubmission.getConfig(), taskSubmission.getAccountConfig(),
            taskSubmission.getDetails(), status, failure, false);
    }

    static ExecutionRecord createFailureRecord(ExecutionTaskConfig taskConfig, AccountConfig accountConfig,
                                               ExecutionDetails details, ExecutionRecord.Status status,
                                               Throwable failure, boolean recordElapsedTime) {
        // Look up the primary component only when the deployment guid cache is enabled
        PrimaryComponent primaryComponent = null;

        // A null accountConfig skips the component lookup, and createRecord then returns null.
        if (accountConfig != null && accountConfig.getContainerConfig().isDeploymentGuidCacheEnabled()) {
            ComponentFactory componentFactory = ComponentFactory.getInstance(accountConfig);
            if (componentFactory != null) {
                primaryComponent = componentFactory.getPrimaryComponent(taskConfig.getEffectiveTopLevelComponentId(),
                    taskConfig.getEffectiveTopLevelDirectory());
            }
        }

        ExecutionRecord record = createRecord(taskConfig, accountConfig, details, primaryComponent);
        if (record == null) {
            return null;
        }
        final long endTime = System.currentTimeMillis();
        record.setEndTime(endTime);
        record.setStatus(status);
        record.setLaunchElapsedTime(0);
        // Example: a start time of 1000 and an end time of 1500 give an elapsed time of 500 when
        // recordElapsedTime is true, and 0 otherwise.
        record.setElapsedTime(recordElapsedTime ? endTime - taskConfig.getStartTime() : 0);
        record.setError(failure);
        return record;
    }

    static void finishExecutionEvent(AccountConfig accountConfig, String key, final ExecutionRecord finalRecord, ExecutionBehavior behavior) {
        // Untrackable behaviors leave status events untouched.
        if (!behavior.isTrackable(ExecutionBehavior.ProcessTracking.NORMAL)) {
            return;
        }

        try {
            StatusEventManager manager = accountConfig.getContainerConfig().getStatusEventManager();
            ExecutionEvent oldEvent = (ExecutionEvent) manager.getEvent(key);
            ExecutionEvent newEvent;
            // An existing event is copied and given the final status as its level and status plus
            // the end date. Without one, a fresh event is built from the final record.
            if (oldEvent != null) {
                newEvent = new ExecutionEvent(oldEvent);
                newEvent.setLevel(finalRecord.getStatus());
                newEvent.setStatus(finalRecord.getStatus());
                newEvent.setEndDate(finalRecord.getEndTime());
            } else {
                newEvent = new ExecutionEvent(accountConfig, "process.execution", finalRecord.getName(),
                    finalRecord.getStartTime(), finalRecord.getEndTime(), finalRecord.getStatus(), finalRecord.getId());
            }

            newEvent.setError(finalRecord.getError());
            newEvent.setErrorDataCount(finalRecord.getErrorDataCount());
            newEvent.setInboundDataCount(finalRecord.getInboundDataCount());
            newEvent.setOutboundDataCount(finalRecord.getOutboundDataCount());
            newEvent.setErrorDetailId(finalRecord.getErrorDetailId());

            // Update and put the top level event now if it didn't already exist.
            if (oldEvent != null) {
                manager.updateEvent(key, newEvent);
                manager.removeEvent(key);
            } else {
                manager.addEvent(newEvent, true);
            }

        } catch (Throwable t) {
            // A status event failure is logged and swallowed, so close can carry on writing the
            // record and response.
            LogUtil.severe(LOG, "Could not set final event status", t);
        }
    }

    public ExecutionResponse getChildResult(ExecutionFuture future, ExecutionResponse.ParentBehavior parentBehavior,
                                            String childName) {
        // Without an AsyncChild, the future is treated as a synchronous child and removed from the
        // synchronous queue once resolved.
        return getChildResult(future, parentBehavior, childName, null);
    }

    /**
     * Returns the result of a child execution
     *
     * @param future future for the child execution
     * @param parentBehavior behavior for how to treat the child execution result
     * @param childName child name
     * @return a child execution result
     */
    private ExecutionResponse getChildResult(ExecutionFuture future, ExecutionResponse.ParentBehavior parentBehavior,
                                             String childName, final AsyncChild asyncChild) {
        // A cancelled parent cancels the child before blocking on it, so the wait ends soon.
        if (isCancelled() && future != null) {
            future.cancel(true, _cancellationReason);
        }

        ExecutionResponse er = null;
        try {
            // A null future makes get throw NullPointerException, which is caught below and
            // becomes the failure of the returned response.
            er = future.get();
        } catch (Throwable t) {
            // Any failure while waiting, including interruption, escalates to stopChild before the
            // failure response is built.
            if (future != null) {
                stopChild(future, t);
            }
            er = new ExecutionResponse();
            // ExecutionException is unwrapped so the response carries the child's own failure
            // rather than the wrapper.
            final Throwable thrown = (t instanceof java.util.concurrent.ExecutionException) ? t.getCause() : t;
            // The interrupt flag is restored so callers further up still see the interruption.
            if(ObjectUtil.wasInterrupted(thrown)) {
                Thread.currentThread().interrupt(); 
            }
            er.setFailure(thrown);
        } finally {
            // Removal happens in finally, so an entry leaves its queue whether or not its result
            // was obtained.
            if (asyncChild == null) {
                if(future != null) {
                    _syncChildResponses.remove(future);
                }
            }
            else {
                _asyncChildResponses.remove(asyncChild);
            }
        }
        // Behavior and name are set on every response, successful or failed, so waitForChildren
        // can filter IGNORE children and log by name.
        er.setParentBehavior(parentBehavior);
        er.setName(childName);
        return er;
    }

    private void stopChild(ExecutionFuture childFuture, Throwable failure) {
        // A finished child needs no stopping.
        if(childFuture.isDone()) {
            return;
        }
        String reason = _cancellationReason;
        if (reason == null) {
            // Without a cancellation reason on this task, the failure message is used as the
            // reason.
            reason = failure.getMessage();
        }
        childFuture.cancel(true, reason);
        boolean complete = false;
        // Thread.interrupted clears the current flag so the timed wait below can block; the flag
        // is restored in finally.
        boolean interrupted = Thread.interrupted();
        try {
            // Waits up to CHILD_STOP_TIMEOUT (5000 ms). Normal completion or an ExecutionException
            // both count as finished.
            childFuture.get(CHILD_STOP_TIMEOUT, TimeUnit.MILLISECONDS);
            complete = true;
        } catch (InterruptedException ie) {
            interrupted = true;
        } catch (TimeoutException tie) {
            complete = false;
        } catch (java.util.concurrent.ExecutionException ee) {
            complete = true;
        } finally {
            if(interrupted) {
                Thread.currentThread().interrupt();                
            }
        }
        // A timeout or an interruption leaves complete false, so the child is force-stopped with
        // the same reason.
        if(complete) {
            return;
        }
        childFuture.stop(reason);
    }
    
    public static String getShutdownFailureMessage(ContainerConfig config) {
        return "Process aborted: " + config.getShutdownReason();
    }

    private DocumentCacheContext getDocumentCacheContext() {
        return _documentCacheContext;
    }

    /**
     * Pairs an async child's future with how its failure affects the parent and a name for logs.
     * No equals is defined, so removal from the queue matches by identity.
     */
    private static final class AsyncChild {
        public final ExecutionFuture future;
        public final ExecutionResponse.ParentBehavior parentBehavior;
        public final String name;

        private AsyncChild(ExecutionFuture future, ExecutionResponse.ParentBehavior parentBehavior, String name) {
            this.future = future;
            this.parentBehavior = parentBehavior;
            this.name = name;
        }
    }

    /**
     * USER and SCHEDULE split into manual or scheduled run versus retry by the rerun flag, and
     * LISTENER splits by BRIDGE workload. NESTED and FIBER map directly, and any other source
     * becomes UNKNOWN.
     */
    private static ExecutionInitiationMode getExecutionInitiationMode(final ExecutionTaskConfig taskConfig) {
        ExecutionInitiationMode mode;
        switch (taskConfig.getSource()) {
            case USER:
                if(taskConfig.getRerunMode().isRerun()) {
                    mode = ExecutionInitiationMode.RETRY_MANUAL;
                }
                else {
                    mode = ExecutionInitiationMode.EXEC_MANUAL;                    
                }
                break;
            case SCHEDULE:
                if (taskConfig.getRerunMode().isRerun()) {
                    mode = ExecutionInitiationMode.RETRY_SCHED;                    
                }
                else {
                    mode = ExecutionInitiationMode.EXEC_SCHED;
                }
                break;
            case LISTENER:
                if(taskConfig.getBehavior().getWorkload() == Workload.BRIDGE) {
                    mode = ExecutionInitiationMode.EXEC_LISTENER_BRIDGE;
                }
                else  {
                    mode = ExecutionInitiationMode.EXEC_LISTENER;
                }
                break;
            case NESTED:
                mode = ExecutionInitiationMode.SUB_PROCESS;
                break;
            case FIBER:
                mode = ExecutionInitiationMode.FIBER;
                break;
            default:
                mode = ExecutionInitiationMode.UNKNOWN;
                break;
        }
        return mode;
    }
}
