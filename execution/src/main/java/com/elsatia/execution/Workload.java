/*
 * Fixes per-workload execution settings as enum constants whose constructor arguments are read
 * back unchanged by getters. Two pairs share most settings: LOW_LATENCY_DEBUG is GENERAL with low
 * latency and multi-threaded fibers, and BRIDGE is LOW_LATENCY with a forced process log and
 * bridge reporting. The two low-latency constants also override the elapsed warning threshold so
 * that it comes from the account.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.PersistenceConfigType;
import com.elsatia.container.config.quota.QuotaType;

/**
 * Defines a set of properties that characterize a workload. Each of the enum values corresponds to one class of
 * workload. Each workload has properties that are associated with it such as the amount of data to expect, the
 * fiber mode, whether it should be tracked etc...
 */
public enum Workload {

    /**
     * General-purpose settings: not low latency (the literal false), everything tracked and
     * retryable, no quotas (null), results REQUIRED, full reporting and no custom persistence
     * type.
     */
    GENERAL(false,
            DataSize.NORMAL,
            ExecutionBehavior.FiberMode.ANY,
            Const.RETRYABLE,
            Const.ALLOW_DIAGNOSTIC_MODE,
            Const.TRACK_METRICS,
            Const.TRACK_DOCS,
            Const.FORCE_PROCESS_LOG,
            !Const.INHERIT_OPTS,
            ExecutionBehavior.DEFAULT_MAX_PERSIST_ERRORED_DATA,
            Const.NO_QUOTA,
            Const.NO_QUOTA,
            Const.NO_QUOTA,
            ExecutionForker.ResponseMode.REQUIRED,
            ExecutionBehavior.ProcessTracking.NORMAL, Reporting.FULL, null, Const.NOTIFY_BAD_PRACT),
    /**
     * Matches GENERAL in every argument except the low-latency flag and the MULTI_THREAD fiber
     * mode, so it keeps retries, diagnostics and full tracking.
     */
    LOW_LATENCY_DEBUG(Const.IS_LOW_LATENCY,
            DataSize.NORMAL,
            ExecutionBehavior.FiberMode.MULTI_THREAD,
            Const.RETRYABLE,
            Const.ALLOW_DIAGNOSTIC_MODE,
            Const.TRACK_METRICS,
            Const.TRACK_DOCS,
            Const.FORCE_PROCESS_LOG,
            !Const.INHERIT_OPTS,
            ExecutionBehavior.DEFAULT_MAX_PERSIST_ERRORED_DATA,
            Const.NO_QUOTA,
            Const.NO_QUOTA,
            Const.NO_QUOTA,
            ExecutionForker.ResponseMode.REQUIRED,
            ExecutionBehavior.ProcessTracking.NORMAL, Reporting.FULL, null, Const.NOTIFY_BAD_PRACT),
    /**
     * Differs from LOW_LATENCY only in forcing the process log and in using BRIDGE reporting,
     * which isFullReporting also counts as full.
     */
    BRIDGE(Const.IS_LOW_LATENCY,
            DataSize.SMALL,
            ExecutionBehavior.FiberMode.MULTI_THREAD,
            !Const.RETRYABLE,
            !Const.ALLOW_DIAGNOSTIC_MODE,
            !Const.TRACK_METRICS,
            !Const.TRACK_DOCS,
            Const.FORCE_PROCESS_LOG,
            Const.INHERIT_OPTS,
            0,
            QuotaType.SOA_INPUT_SIZE,
            QuotaType.SOA_WORKING_OVERFLOW_SIZE,
            QuotaType.SOA_OUTPUT_OVERFLOW_SIZE,
            ExecutionForker.ResponseMode.LOCAL_ONLY,
            ExecutionBehavior.ProcessTracking.MINIMAL, Reporting.BRIDGE, PersistenceConfigType.MEMORY,
            !Const.NOTIFY_BAD_PRACT) {

        // Both low-latency workloads take the warning threshold from the account instead of the
        // base value of -1.
        public long getElapsedWarningThreshold(AccountConfig accountConfig) {
            return accountConfig.getLowLatencyProcessElapsedWarnThreshold();
        }
    },
    /**
     * The leanest setting: small data, no retries, diagnostics, metrics, document tracking or
     * forced process log. Errored data is kept at 0, all three SOA quotas apply, results are
     * LOCAL_ONLY and persistence is in memory.
     */
    LOW_LATENCY(Const.IS_LOW_LATENCY,
            DataSize.SMALL,
            ExecutionBehavior.FiberMode.MULTI_THREAD,
            !Const.RETRYABLE,
            !Const.ALLOW_DIAGNOSTIC_MODE,
            !Const.TRACK_METRICS,
            !Const.TRACK_DOCS,
            !Const.FORCE_PROCESS_LOG,
            Const.INHERIT_OPTS,
            0,
            QuotaType.SOA_INPUT_SIZE,
            QuotaType.SOA_WORKING_OVERFLOW_SIZE,
            QuotaType.SOA_OUTPUT_OVERFLOW_SIZE,
            ExecutionForker.ResponseMode.LOCAL_ONLY,
            ExecutionBehavior.ProcessTracking.MINIMAL, Reporting.SUMMARY, PersistenceConfigType.MEMORY,
            !Const.NOTIFY_BAD_PRACT) {

        public long getElapsedWarningThreshold(AccountConfig accountConfig) {
            return accountConfig.getLowLatencyProcessElapsedWarnThreshold();
        }
    };

    public enum DataSize {
        SMALL, NORMAL, LARGE
    }

    public enum Reporting {
        SUMMARY,
        BRIDGE,
        FULL
    }

    /**
     * Named flag values so that constructor arguments read as words. Each flag is true, and a
     * false setting is written by negating it, as in !Const.RETRYABLE. NO_QUOTA is null, so the
     * quota getters return null where no quota applies.
     */
    protected static final class Const {
        protected static final boolean IS_LOW_LATENCY = true;
        protected static final boolean RETRYABLE = true;
        protected static final boolean ALLOW_DIAGNOSTIC_MODE = true;
        protected static final boolean TRACK_METRICS = true;
        protected static final boolean TRACK_DOCS = true;
        protected static final boolean FORCE_PROCESS_LOG = true;
        protected static final QuotaType NO_QUOTA = null;
        protected static final boolean INHERIT_OPTS = true;
        protected static final boolean NOTIFY_BAD_PRACT = true;
    }

    private final boolean _lowLatency;
    private final DataSize _dataSize;
    private final ExecutionBehavior.FiberMode _fiberMode;
    private final boolean _retryable;
    private final boolean _allowDiagnosticMode;
    private final boolean _trackMetrics;
    private final boolean _trackDocuments;
    private final boolean _inheritProcOpts;
    /**
     * Upper bound on errored data to persist: 0 for the low-latency and bridge workloads, and the
     * ExecutionBehavior default for the others.
     */
    private final int _maxPersistErroredData;
    private final QuotaType _inputDataQuota;
    private final QuotaType _workingOverflowDataQuota;
    private final QuotaType _outputOverflowDataQuota;
    private final ExecutionForker.ResponseMode _returnResultsMode;
    private final ExecutionBehavior.ProcessTracking _processTracking;
    private final boolean _forceProcessLog;
    private final Reporting _reporting;
    private final PersistenceConfigType _customPersistence;
    private final boolean _notifyBadPractice;

    /**
     * Parameters are positional and not in field declaration order (forceProcessLog comes eighth,
     * before inheritProcOpts), so a new constant must follow this signature rather than the field
     * list.
     */
    Workload(boolean lowLatency,
             DataSize dataSize,
             ExecutionBehavior.FiberMode fiberMode,
             boolean retryable,
             boolean allowDiagnosticMode,
             boolean trackMetrics,
             boolean trackDocuments,
             boolean forceProcessLog,
             boolean inheritProcOpts,
             int maxPersistErroredData,
             QuotaType inputDataQuota,
             QuotaType workingOverflowDataQuota,
             QuotaType outputOverflowDataQuota,
             ExecutionForker.ResponseMode returnResultsMode,
             ExecutionBehavior.ProcessTracking processTracking,
             Reporting reporting, PersistenceConfigType customPersistence, boolean notifyBadPractice) {
        _lowLatency = lowLatency;
        _dataSize = dataSize;
        _fiberMode = fiberMode;
        _retryable = retryable;
        _allowDiagnosticMode = allowDiagnosticMode;
        _trackMetrics = trackMetrics;
        _trackDocuments = trackDocuments;
        _forceProcessLog = forceProcessLog;
        _inheritProcOpts = inheritProcOpts;
        _maxPersistErroredData = maxPersistErroredData;
        _inputDataQuota = inputDataQuota;
        _workingOverflowDataQuota = workingOverflowDataQuota;
        _outputOverflowDataQuota = outputOverflowDataQuota;
        _returnResultsMode = returnResultsMode;
        _processTracking = processTracking;
        _reporting = reporting;
        _customPersistence = customPersistence;
        _notifyBadPractice = notifyBadPractice;
    }

    public boolean isLowLatency() {
        return _lowLatency;
    }

    public DataSize getDataSize() {
        return _dataSize;
    }

    public boolean isRetryable() {
        return _retryable;
    }

    /**
     * Returns the fiber mode passed at construction: ANY for GENERAL and MULTI_THREAD for the
     * other three.
     */
    public ExecutionBehavior.FiberMode getAllowedFiberMode() {
        return _fiberMode;
    }

    public boolean isAllowDiagnosticMode() {
        return _allowDiagnosticMode;
    }

    public boolean isTrackMetrics() {
        return _trackMetrics;
    }

    public boolean isTrackDocuments() {
        return _trackDocuments;
    }

    public boolean isForceProcessLog() {
        return _forceProcessLog;
    }

    public boolean isInheritProcessOptions() {
        return _inheritProcOpts;
    }

    public int getMaxPersistErroredData() {
        return _maxPersistErroredData;
    }

    public QuotaType getInputDataQuota() {
        return _inputDataQuota;
    }

    public QuotaType getWorkingOverflowDataQuota() {
        return _workingOverflowDataQuota;
    }

    public QuotaType getOutputOverflowDataQuota() {
        return _outputOverflowDataQuota;
    }

    /**
     * GENERAL and LOW_LATENCY_DEBUG keep this -1 and never consult the account.
     */
    public long getElapsedWarningThreshold(AccountConfig accountConfig) {
        return -1;
    }

    public ExecutionForker.ResponseMode getReturnResultsResponseMode() {
        return _returnResultsMode;
    }

    public ExecutionBehavior.ProcessTracking getProcessTracking() {
        return _processTracking;
    }

    public boolean isFullReporting() {
        // True for FULL and BRIDGE, so GENERAL, LOW_LATENCY_DEBUG and BRIDGE qualify, while
        // LOW_LATENCY with SUMMARY does not.
        return Reporting.FULL == _reporting || Reporting.BRIDGE == _reporting;
    }

    public boolean isBridgeReporting() {
        return Reporting.BRIDGE == _reporting;
    }

    /**
     * MEMORY for the low-latency and bridge workloads, and null for GENERAL and LOW_LATENCY_DEBUG.
     */
    public PersistenceConfigType getCustomPersistenceType() {
        return _customPersistence;
    }

    public boolean isNotifyBadPractice() {
        return _notifyBadPractice;
    }
}
