/*
 * Defines the execution modes, each fixing a set of behaviour settings at construction that
 * callers read back through plain getters. The Const flags are all true, so each constructor
 * argument is either the flag (on) or its negation (off). TRIAL and NORMAL each pair with an
 * inline mode: getInlineMode maps them to TRIAL_INLINE and NORMAL_INLINE, and getNewExecutionMode
 * on those inline modes maps back. TEST and REGRESSION inherit both defaults, so both methods
 * return the mode itself.
 */
package com.elsatia.execution;

public enum ExecutionMode
{

    /**
     * Execution mode: Test.
     */
    TEST(!Const.NORM_TRACK, Const.TEST_TRACK, Const.LIMIT_DOCS, Const.TEST_DIRS, Const.ALWAYS_SIMUL,
            ExecutionBehavior.FiberMode.NONE, !Const.CONN_TRACK, 0, !Const.RETRYABLE, !Const.TRACK_DEPLOY_GUID,
            Const.DIAGNOSTIC_MODE),
    /**
     * Execution mode: Regression. Test execution initiated from the regression framework
     */
    REGRESSION(!Const.NORM_TRACK, Const.TEST_TRACK, Const.LIMIT_DOCS, Const.TEST_DIRS, Const.ALWAYS_SIMUL,
            ExecutionBehavior.FiberMode.NONE, !Const.CONN_TRACK, 0, !Const.RETRYABLE, !Const.TRACK_DEPLOY_GUID,
            Const.DIAGNOSTIC_MODE),
    /**
     * Trial runs keep normal process tracking, connector tracking and deployment GUID tracking
     * like NORMAL. They still use test directories, are not retryable and persist no errored data
     * (0).
     */
    TRIAL(Const.NORM_TRACK, !Const.TEST_TRACK, !Const.LIMIT_DOCS, Const.TEST_DIRS, !Const.ALWAYS_SIMUL,
            ExecutionBehavior.FiberMode.NONE, Const.CONN_TRACK, 0, !Const.RETRYABLE, Const.TRACK_DEPLOY_GUID,
            !Const.DIAGNOSTIC_MODE)
    {
        // Running inline from a trial switches to TRIAL_INLINE, which drops normal process
        // tracking and always runs simultaneously.
        @Override
        public ExecutionMode getInlineMode()
        {
            return TRIAL_INLINE;
        }
    },
    /**
     * Inline mode of the TRIAL mode.
     */
    TRIAL_INLINE(!Const.NORM_TRACK, !Const.TEST_TRACK, !Const.LIMIT_DOCS, Const.TEST_DIRS, Const.ALWAYS_SIMUL,
            ExecutionBehavior.FiberMode.NONE, Const.CONN_TRACK, 0, !Const.RETRYABLE, Const.TRACK_DEPLOY_GUID,
            !Const.DIAGNOSTIC_MODE)
    {
        // A new execution started from an inline trial goes back to TRIAL. getInlineMode is not
        // overridden here, so TRIAL_INLINE returns itself from it.
        @Override
        public ExecutionMode getNewExecutionMode()
        {
            return TRIAL;
        }
    },
    /**
     * Execution mode: Normal Execution
     */
    NORMAL(Const.NORM_TRACK, !Const.TEST_TRACK, !Const.LIMIT_DOCS, !Const.TEST_DIRS, !Const.ALWAYS_SIMUL,
            ExecutionBehavior.FiberMode.ANY, Const.CONN_TRACK, ExecutionBehavior.DEFAULT_MAX_PERSIST_ERRORED_DATA, Const.RETRYABLE, Const.TRACK_DEPLOY_GUID,
            !Const.DIAGNOSTIC_MODE)
    {
        // NORMAL_INLINE differs from NORMAL only by having no normal process tracking, always
        // running simultaneously and not being retryable.
        @Override
        public ExecutionMode getInlineMode()
        {
            return NORMAL_INLINE;
        }
    },
    /**
     * Inline mode of the NORMAL mode.
     */
    NORMAL_INLINE(!Const.NORM_TRACK, !Const.TEST_TRACK, !Const.LIMIT_DOCS, !Const.TEST_DIRS, Const.ALWAYS_SIMUL,
            ExecutionBehavior.FiberMode.ANY, Const.CONN_TRACK, ExecutionBehavior.DEFAULT_MAX_PERSIST_ERRORED_DATA, !Const.RETRYABLE, Const.TRACK_DEPLOY_GUID,
            !Const.DIAGNOSTIC_MODE)
    {
        // Closes the round trip: NORMAL.getInlineMode() gives NORMAL_INLINE, and this gives NORMAL
        // again.
        @Override
        public ExecutionMode getNewExecutionMode()
        {
            return NORMAL;
        }
    };

    /**
     * Derived from the constructor's normalTracking boolean rather than stored as passed.
     */
    private final ExecutionBehavior.ProcessTracking _processTracking;
    private final boolean _sendTestTracking;
    private final boolean _limitDocuments;
    private final boolean _useTestDirectories;
    private final boolean _alwaysSimultaneous;
    private final ExecutionBehavior.FiberMode _fiberMode;
    private final boolean _sendConnectorTracking;
    /**
     * 0 for TEST, REGRESSION, TRIAL and TRIAL_INLINE, and
     * ExecutionBehavior.DEFAULT_MAX_PERSIST_ERRORED_DATA for NORMAL and NORMAL_INLINE.
     */
    private final int _maxPersistErroredData;
    private final boolean _retryable;
    private final boolean _trackDeploymentGuid;
    private final boolean _diagnosticMode;

    /**
     * Contains constants referenced by the Enumerator.
     * <p>
     * <b>constructor argument names enumerated below </b>
     * <ul>
     * <li>NORM_TRACK - (reference Normal Tracking)</li>
     * <li>TEST_TRACK - (reference Test Tracking)</li>
     * <li>LIMIT_DOCS - (reference Limited Documents)</li>
     * <li>TEST_DIRS - (reference Test Directories means the test directories are used for inbound and outbound
     * files)</li>
     * <li>ALWAYS_SIMUL - (reference Always Simultaneous means the execution is run simultaneously always)</li>
     * <li>CONN_TRACK - (reference Send Tracking for Connectors)</li>
     * <li>RETRYABLE - (reference Is Retryable means the execution may be retried)</li>
     * <li>TRACK_DEPLOY_GUID - (reference to indicate whether to track deployment GUID)</li>
     * <li>DIAGNOSTIC_MODE - (reference to indicate whether a diagnostic-mode execution)</li>
     * </ul>
     * </p>
     */
    protected static final class Const
    {
        /**
         * Every flag is true, so a constant reads X for on and !X for off. Setting any of these to
         * false would invert that argument in every mode.
         */
        protected static final boolean NORM_TRACK = true;
        protected static final boolean TEST_TRACK = true;
        protected static final boolean LIMIT_DOCS = true;
        protected static final boolean TEST_DIRS = true;
        protected static final boolean ALWAYS_SIMUL = true;
        protected static final boolean CONN_TRACK = true;
        protected static final boolean RETRYABLE = true;
        protected static final boolean TRACK_DEPLOY_GUID = true;
        protected static final boolean DIAGNOSTIC_MODE = true;

    }

    /**
     * Arguments are positional and nine of the eleven are booleans, so their order must match the
     * parameter list. The compiler cannot catch two swapped flags; the Const names only document
     * which slot each value fills.
     */
    ExecutionMode(boolean normalTracking, boolean testTracking, boolean limitDocuments, boolean useTestDirectories, boolean alwaysSimultaneous,
                       ExecutionBehavior.FiberMode fiberMode, boolean sendConnectorTracking, int maxPersistErroredData, boolean retryable,
                       boolean trackDeploymentGuid, boolean diagnosticMode)
    {
        // TEST passes !Const.NORM_TRACK, which is false, giving ProcessTracking.NONE; NORMAL
        // passes Const.NORM_TRACK, which is true, giving ProcessTracking.NORMAL.
        _processTracking = normalTracking ? ExecutionBehavior.ProcessTracking.NORMAL
                : ExecutionBehavior.ProcessTracking.NONE;
        _sendTestTracking = testTracking;
        _limitDocuments = limitDocuments;
        _useTestDirectories = useTestDirectories;
        _alwaysSimultaneous = alwaysSimultaneous;
        _fiberMode = fiberMode;
        _sendConnectorTracking = sendConnectorTracking;
        _maxPersistErroredData = maxPersistErroredData;
        _retryable = retryable;
        _trackDeploymentGuid = trackDeploymentGuid;
        _diagnosticMode = diagnosticMode;
    }

    public boolean isAlwaysSimultaneous()
    {
        return _alwaysSimultaneous;
    }

    public boolean isUseTestDirectories()
    {
        return _useTestDirectories;
    }

    public ExecutionBehavior.ProcessTracking getProcessTracking()
    {
        return _processTracking;
    }

    public boolean isSendTestTracking()
    {
        return _sendTestTracking;
    }

    public boolean isLimitDocuments()
    {
        return _limitDocuments;
    }

    public ExecutionBehavior.FiberMode getAllowedFiberMode()
    {
        return _fiberMode;
    }

    public boolean isSendConnectorTracking()
    {
        return _sendConnectorTracking;
    }

    public int getMaxPersistErroredData()
    {
        return _maxPersistErroredData;
    }

    public boolean isRetryable()
    {
        return _retryable;
    }

    /**
     * @return inline
     */
    public ExecutionMode getInlineMode()
    {
        // Default used by every mode that does not override it, which is all but TRIAL and NORMAL.
        return this;
    }

    /**
     * @return new execution
     */
    public ExecutionMode getNewExecutionMode()
    {
        // Only TRIAL_INLINE and NORMAL_INLINE override this. Every other mode starts new
        // executions in itself.
        return this;
    }

    public boolean isTrackDeploymentGuid(){
        return _trackDeploymentGuid;
    }

    public boolean isDiagnosticMode()
    {
        return _diagnosticMode;
    }
}
