package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;

/**
 * 
 * ExecutionForkerInternal
 *
 */
public interface ExecutionForkerInternal 
        extends ExecutionForker
{

    /**
     * @param taskConfig
     * @param accountConfig
     * @param responseMode
     * @return Object
     */
    Object chooseRoute(ExecutionTaskConfig taskConfig, AccountConfig accountConfig, ResponseMode responseMode);


    /**
     * @param taskConfig
     * @param accountConfig
     * @param responseMode
     * @param callback
     * @param route
     * @return ExecutionFuture
     */
    ExecutionFuture submit(ExecutionTaskConfig taskConfig, AccountConfig accountConfig,
            ResponseMode responseMode, Callback callback, Object route);
 
    
    /**
     * @param taskSubmission
     * @param executionException
     * @param status
     * @return ExecutionFuture
     */
    ExecutionFuture handleFailedExecution(ExecutionSubmission taskSubmission, Throwable executionException,
            ExecutionRecord.Status status);

    
    /**
     * @param taskSubmission
     * @param error
     * @return ExecutionFuture
     */
    ExecutionFuture handleDiscardedExecution(ExecutionSubmission taskSubmission, DiscardedExecutionException error);


    /**
     * @param location
     * @param executionId
     */
    void handleAbortedExecutionCancellation(ExecutionLocation location, String executionId);


    /**
     * @param location
     * @param workerId
     */
    void handleAbortedWorkerStopRequest(ExecutionLocation location, String workerId);
}
