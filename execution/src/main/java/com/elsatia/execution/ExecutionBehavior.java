/*
 * Combines an ExecutionMode and a Workload into the settings that govern one execution, answering
 * each question from the mode alone, from the workload alone, or from both. Where both take part
 * the stricter value wins: the lower enum constant for process tracking and fiber mode, the
 * smaller number for persisted errored data, and a logical AND for retryability. valueOf hands out
 * three shared instances for NORMAL mode with the GENERAL, LOW_LATENCY and BRIDGE workloads and
 * builds a new object for every other pair. Instances are immutable and do not override equals.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.PersistenceConfigType;
import com.elsatia.container.config.quota.QuotaType;

/**
 * ExecutionBehavior is a combination of execution execMode and execution workload that determines how a task
 * will be executed and the context which it shall represent.
 */
public class ExecutionBehavior {
    /**
     * Ordered from least to most tracking; isTrackable and the min helper depend on this
     * declaration order.
     */
    public enum ProcessTracking {
        NONE,
        MINIMAL,
        NORMAL
    }
    
    /**
     * Declared from most restrictive to most permissive, which matters because getAllowedFiberMode
     * keeps the lower of two constants.
     */
    public enum FiberMode {
        NONE,
        MULTI_THREAD,
        ANY;
        
        /**
         * @return whether new fibers can be created at all.
         */
        public boolean isEnabled() {
            return this != NONE;
        }

        /**
         * @return whether new fibers can be created across multiple processes.
         */
        public boolean allowsMultiProcess() {
            return this == ANY;
        }
    }

    protected static final ExecutionBehavior NORMAL_BEHAVIOR =
            new ExecutionBehavior(ExecutionMode.NORMAL, Workload.GENERAL);
    private static final ExecutionBehavior LOW_LATENCY_BEHAVIOR =
            new ExecutionBehavior(ExecutionMode.NORMAL, Workload.LOW_LATENCY);
    private static final ExecutionBehavior BRIDGE_BEHAVIOR =
            new ExecutionBehavior(ExecutionMode.NORMAL, Workload.BRIDGE);

    static final int DEFAULT_MAX_PERSIST_ERRORED_DATA = 5;

    private final ExecutionMode _mode;
    private final Workload _workload;
    private final ProcessTracking _processTracking;

    public ExecutionBehavior(ExecutionMode mode, Workload workload) {
        _mode = mode;
        _workload = workload;
        // Computed once here, whereas the fiber mode is recomputed on each call. Example: a mode
        // giving NORMAL and a workload giving MINIMAL yield MINIMAL.
        _processTracking = min(mode.getProcessTracking(), workload.getProcessTracking());
    }

    public static ExecutionBehavior valueOf(ExecutionMode mode, Workload workload) {
        if (mode == ExecutionMode.NORMAL) {
            switch (workload) {
                case GENERAL:
                    return NORMAL_BEHAVIOR;
                case LOW_LATENCY:
                    return LOW_LATENCY_BEHAVIOR;
                case BRIDGE:
                    return BRIDGE_BEHAVIOR;
                default:
                    break;
            }
        }

        // Non-NORMAL modes and other workloads get a new object on each call, so identity
        // comparison against the shared constants fails for them.
        return new ExecutionBehavior(mode, workload);
    }

    public ExecutionMode getMode() {
        return _mode;
    }

    public Workload getWorkload() {
        return _workload;
    }

    public boolean isAlwaysSimultaneous() {
        return _mode.isAlwaysSimultaneous();
    }

    public boolean isUseTestDirectories() {
        return _mode.isUseTestDirectories();
    }

    public ProcessTracking getProcessTracking() {
        return _processTracking;
    }

    public boolean isTrackable(ProcessTracking tracking) {
        // True when the stored level is at or above the requested one. With MINIMAL stored, NONE
        // and MINIMAL return true and NORMAL returns false.
        return _processTracking.compareTo(tracking) >= 0;
    }

    public boolean isSendTestTracking() {
        return _mode.isSendTestTracking();
    }

    public boolean isLimitDocuments() {
        return _mode.isLimitDocuments();
    }

    public FiberMode getAllowedFiberMode() {
        // Example: a mode allowing ANY and a workload allowing MULTI_THREAD yield MULTI_THREAD,
        // and NONE on either side disables fibers.
        return min(_mode.getAllowedFiberMode(), _workload.getAllowedFiberMode());
    }

    public boolean isSendConnectorTracking() {
        return _mode.isSendConnectorTracking();
    }

    public int getMaxPersistErroredData() {
        // The tighter limit wins; for example, limits of 5 and 10 give 5.
        return Math.min(_mode.getMaxPersistErroredData(), _workload.getMaxPersistErroredData());
    }

    public boolean isRetryable() {
        // A retry needs both the mode and the workload to allow it.
        return _mode.isRetryable() && _workload.isRetryable();
    }

    public boolean isTrackDeploymentGuid() {
        return _mode.isTrackDeploymentGuid();
    }
    
    public boolean isDiagnosticMode() {
        return _mode.isDiagnosticMode();
    }

    public boolean isAllowDiagnosticMode() {
        return _workload.isAllowDiagnosticMode();
    }

    public boolean isTrackMetrics() {
        return _workload.isTrackMetrics();
    }

    public boolean isTrackDocuments() {
        return _workload.isTrackDocuments();
    }

    public boolean isDeferredProcessLog(boolean logOnErrorOnly) {
        //The log is deferred when it is only sent on error, unless the workload forces it.
        return (logOnErrorOnly && !_workload.isForceProcessLog());
    }

    public QuotaType getInputDataQuota() {
        return _workload.getInputDataQuota();
    }

    public QuotaType getWorkingOverflowDataQuota() {
        return _workload.getWorkingOverflowDataQuota();
    }

    public QuotaType getOutputOverflowDataQuota() {
        return _workload.getOutputOverflowDataQuota();
    }

    public long getElapsedWarningThreshold(AccountConfig accountConfig) {
        return _workload.getElapsedWarningThreshold(accountConfig);
    }

    /**
     * Determine what type of response the execution will collect from the fork.
     * @param returnResults whether results will be returned at all
     * @return the response mode
     */
    public ExecutionForker.ResponseMode getResponseMode(boolean returnResults) {
        // Without results the workload is not consulted and the mode is NONE.
        return returnResults ? _workload.getReturnResultsResponseMode() : ExecutionForker.ResponseMode.NONE;
    }

    public boolean isInheritProcessOptions() {
        return _workload.isInheritProcessOptions();
    }

    public boolean isFullReporting() {
        return _workload.isFullReporting();
    }

    public boolean isBridgeReporting() {
        return _workload.isBridgeReporting();
    }

    public PersistenceConfigType getCustomPersistenceType() {
        return _workload.getCustomPersistenceType();
    }

    public boolean isNotifyBadPractice() {
        return _workload.isNotifyBadPractice();
    }

    @Override
    public String toString() {
        String str = _mode.name();
        // With the GENERAL workload only the mode name is printed; any other workload is appended
        // in parentheses.
        if (_workload != Workload.GENERAL) {
            str += "(" + _workload + ")";
        }
        return str;
    }
    
    private static <T extends Comparable<T>> T min(T p1, T p2) {
        // A tie returns p2. For enum constants a tie means both arguments are the same constant,
        // so the choice makes no difference.
        return (p1.compareTo(p2) < 0) ? p1 : p2;
    }
}
