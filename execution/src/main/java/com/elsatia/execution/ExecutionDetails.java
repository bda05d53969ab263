package com.elsatia.execution;

import java.io.Serializable;

/**
 * Miscellaneous immutable data about an execution.
 * Data wrapper for all information needed to initiate an execution.
 */
public final class ExecutionDetails implements Serializable {

    /**
     * Changing this value makes already serialized instances unreadable.
     */
    private static final long serialVersionUID = 20090218l;

    private final String _name;
    private final boolean _allowSimultaneous;    
    private final Workload _workload;
    private final boolean _purgeDataImmediately;    
        
    public ExecutionDetails(String name, boolean allowSimultaneous, Workload workload, boolean purgeDataImmediately) {
        _name = name;
        _allowSimultaneous = allowSimultaneous;    
        // The workload is kept in internal form and turned back by getWorkload with the same
        // default, so both conversions must change together.
        _workload = ExecutionTaskConfig.toInternalValue(workload, ExecutionTaskConfig.DEFAULT_WORKLOAD);
        _purgeDataImmediately = purgeDataImmediately;    
    }
    
    /**
     * @return Human-readable name of the operation. Depends on the operation type.
     */
    public String getName() {
        return _name;
    }
    
    /**
     * @return True if the operation allows multiple instances to be running simultaneously.
     */
    public boolean isAllowSimultaneous() {
        return _allowSimultaneous;
    }
    
    /**
     * @return True if the execution should purge its work files immediately.
     */
    public boolean isPurgeDataImmediately() {
        return _purgeDataImmediately;
    }
        
    /**
     * @return The type of workload for this execution.
     */
    public Workload getWorkload() {
        return ExecutionTaskConfig.toExternalValue(_workload, ExecutionTaskConfig.DEFAULT_WORKLOAD);
    }
    
    public String toString() {
        return "ExecutionDetails " + getName();
    }
}
