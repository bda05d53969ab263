package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.PersistenceHoldability;
import com.elsatia.container.config.lifecycle.TaskInfo;

/**
 * Snapshot of an execution as returned by the forker's getLocalExecution methods. The holdability
 * is computed against whatever account config the caller passes, not a stored one.
 */
public interface ExecutionInfo
        extends TaskInfo
{

    /**
     * @return executionId
     */
    String getExecutionId();


    /**
     * @return start time
     */
    long getStartTime();


    /**
     * @return accountId
     */
    String getAccountId();


    /**
     * @return componentId
     */
    String getComponentId();

    /**
     * Gets the topLevelComponentId for this execution.
     *
     * @return the topLevelComponentId
     */
    public String getTopLevelComponentId();

    
    /**
     * @return execution name
     */
    String getName();


    /**
     * @return execution source
     */
    ExecutionTaskConfig.Source getSource();


    /**
     * @return execution behavior
     */
    ExecutionBehavior getBehavior();


    /**
     * @param accountConfig
     * @return persistence holdability
     */
    PersistenceHoldability getEffectivePersistenceHoldability(AccountConfig accountConfig);
}
