package com.elsatia.execution.persistence;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.execution.CancellationRequest;
import com.elsatia.execution.ExecutionTaskConfig;
import com.elsatia.execution.LaunchRequest;
import com.elsatia.execution.WorkerToken;

import java.io.IOException;

/**
 * An abstraction of the interactions with the forker execution storage.
 * This interface should be implemented by an underlying persistence.
 */
public interface ExecutionForkerPersistence {
    /**
     * Removes all resources associated with this execution forker.
     *
     * @param accountConfig account config
     * @param executionId execution id
     */
    void cleanupForker(AccountConfig accountConfig, String executionId);

    /**
     * Reads a child task configuration from the persistence
     *
     *
     * @param accountConfig account config
     * @param parentExecutionId the forker execution id
     * @param childExecutionId    the child (fork) execution id
     * @return task config
     * @throws java.io.IOException if failed to read from the persistence
     */
    ExecutionTaskConfig readChildTaskConfig(AccountConfig accountConfig, String parentExecutionId, String childExecutionId) throws IOException;

    /**
     * Write child task config to the persistence.
     *
     *
     * @param accountConfig account config
     * @param parentExecutionId the forker execution id
     * @param childExecutionId    the child (fork) execution id
     * @param taskConfig the task configuration to write
     * @throws java.io.IOException if failed to write into the persistence
     */
    void writeChildTaskConfig(AccountConfig accountConfig, String parentExecutionId, String childExecutionId, ExecutionTaskConfig taskConfig) throws IOException;

    /**
     * Reads a child cancellation request from the persistence
     *
     *
     * @param accountConfig account config
     * @param parentExecutionId the forker execution id
     * @param childExecutionId    the child (fork) execution id
     * @return cancellation request
     * @throws java.io.IOException if failed to read from the persistence
     */
    CancellationRequest readChildCancellationRequest(AccountConfig accountConfig, String parentExecutionId, String childExecutionId) throws IOException;

    /**
     * Write child cancellation request to the persistence.
     *
     *
     * @param accountConfig account config
     * @param parentExecutionId the forker execution id
     * @param childExecutionId    the child (fork) execution id
     * @param cancellationRequest the task cancellation request to write
     * @throws java.io.IOException if failed to write into the persistence
     */
    void writeChildCancellationRequest(AccountConfig accountConfig, String parentExecutionId, String childExecutionId, CancellationRequest cancellationRequest) throws IOException;

    /**
     * Reads the task launch request which may be of any retained generation.
     *
     * @param accountConfig account config
     * @param executionId    the execution id
     * @return task launch request
     * @throws java.io.IOException if failed to read from the persistence
     */
    LaunchRequest readTaskConfig(AccountConfig accountConfig, String executionId) throws IOException;

    /**
     * Writes the task config to the persistence
     *
     * @param accountConfig account config
     * @param authToken authentication token for the fork's worker, can be {@code null}
     * @param taskConfig        the task configuration object to write
     * @throws IOException if failed to write into the persistence
     */
    void writeTaskConfig(AccountConfig accountConfig, String authToken, ExecutionTaskConfig taskConfig) throws IOException;

    /**
     * Reads the authentication token for a worker.
     *
     * @param accountConfig account config
     * @param workerId the worker id
     * @return the authentication token
     * @throws java.io.IOException if failed to read from the persistence
     */
    WorkerToken readWorkerAuthToken(AccountConfig accountConfig, String workerId) throws IOException;

    /**
     * Writes the authentication token for a worker.
     *
     * @param accountConfig account config
     * @param workerId the worker id
     * @param token        the worker token to write
     * @throws IOException if failed to write into the persistence
     */
    void writeWorkerAuthToken(AccountConfig accountConfig, String workerId, WorkerToken token) throws IOException;
    
    /**
     * Checks if the given child task is submitted (launched, or moved to running state),
     * as marked by {@link #setChildTaskSubmitted(AccountConfig, String, String)}.
     * 
     * @param accountConfig account config
     * @param parentExecutionId the forker execution id
     * @param childExecutionId the child (fork) execution id
     * @return {@code true} if the child task has been submitted (thus does not need to be submitted again), {@code false} otherwise  
     */
    boolean isChildTaskSubmitted(AccountConfig accountConfig, String parentExecutionId, String childExecutionId);
    
    /**
     * Marks the given child task as submitted/running.
     * 
     * @param accountConfig account config
     * @param parentExecutionId the forker execution id
     * @param childExecutionId the child (fork) execution id
     */
    void setChildTaskSubmitted(AccountConfig accountConfig, String parentExecutionId, String childExecutionId);
}
