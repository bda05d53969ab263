package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.PersistenceConfig;

/**
 * Services to support accepting an execution as well as asynchronously providing information about if
 * the execution was successfully loaded for processing or where the execution resided for processing. 
 *  
 */
public interface ExecutionFactory {
    
    
    /**
     * Called before createExecution, whose choice of callable can depend on these details.
     */
    public ExecutionDetails getExecutionDetails(ExecutionTaskConfig config, AccountConfig accountConfig);

    
    /**
     * Create the callable for the task.  The execution details previously created can be used to determine which callable to initialize.
     * 
     * @param config
     * @param accountConfig
     * @param entrypointCallable
     * @return Top-level callable
     */
    public ExecutionCallable createExecution(ExecutionTaskConfig config, AccountConfig accountConfig, ExecutionCallable entrypointCallable);
    
    
    /**
     * Handle a failed Execution which has been moved to the Error directory.
     * @param submission 
     * @param response 
     * 
     */
    public void handleFailedExecution(ExecutionSubmission submission, ExecutionResponse response);
    
    void recoverAbortedExecutionDocuments(ExecutionTaskConfig task, AccountConfig accountConfig, ExecutionResponse response);
    
    /**
     * Handle a failure in a worker.
     * 
     *  @param accountConfig
     *  @param crParamName The ControlledResource param name
     */
    public void handleFailedWorker(AccountConfig accountConfig, String crParamName);


    /**
     * Handles an enqueued execution together with its execution record.
     */
    public void handleEnqueuedExecution(ExecutionSubmission submission, ExecutionRecord record);
    
    /**
     * Will physically delete all temp files for the persistence context.
     * 
     * @param persistenceConfig Persistence config to delete temp directory
     */
    public void instantPurgeTempData(PersistenceConfig persistenceConfig);

}
