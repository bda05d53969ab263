package com.elsatia.execution.persistence;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.execution.ExecutionResponse;
import com.elsatia.model.platform.ProcessMetrics;
import com.elsatia.purge.CompressionPurgeTask;
import com.elsatia.purge.PurgeContext;
import com.elsatia.store.DataStoreId;
import com.elsatia.util.retry.RetryStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

/**
 * An abstraction of the interactions with the process execution history storage.
 * This interface should be implemented by an underlying persistence.
 */
public interface ExecutionHistoryPersistence {
    /**
     * Creates the history persistence store for the account.
     *
     * @param accountConfig account config
     */
    void createExecutionPersistenceLocationForAccount(AccountConfig accountConfig);

    /**
     * Creates the history persistence store for the execution
     *
     * @param accountConfig account config
     * @param executionId execution id
     */
    void createExecutionPersistenceLocationForExecution(AccountConfig accountConfig, String executionId);

    /**
     * Read the execution response from the persistence.
     *
     * @param accountConfig account config
     * @param executionId execution id
     * @param retryStrategy retry strategy to wait for the result availability
     * @return execution response
     * @throws IOException if failed to read from the persistence
     */
    ExecutionResponse readExecutionResponse(AccountConfig accountConfig, String executionId, RetryStrategy retryStrategy) throws IOException;

    /**
     * Write the execution response to the persistence.
     * The response may block the calling thread if the underlying persistence uses locks for the result availability communication
     *
     * @param accountConfig account config
     * @param executionId execution id
     * @param response      outbound execution response object to write
     * @throws IOException if failed to write into the persistence
     */
    void writeExecutionResponse(AccountConfig accountConfig, String executionId, ExecutionResponse response) throws IOException;

    /**
     * Checks if the execution response exists or will be available shortly
     *
     * @param accountConfig account config
     * @param executionId execution id
     * @return {@code true} if the execution with the specified id was queued or started at some time
     */
    boolean doesExecutionResponseExist(AccountConfig accountConfig, String executionId);

    /**
     * Checks the existence of all the result artifacts using the provided timestamp
     *
     * @param accountConfig        account config
     * @param executionId          execution id
     * @param expectedArtifactTime time to compare with each artifact file provided in the request
     * @return Whether a difference was found between the stored artifacts and the provided ids.
     */
    boolean hasContentsModifiedSince(AccountConfig accountConfig, String executionId, long expectedArtifactTime);

    /**
     * Compress expired history storages using the supplied compressor implementation guaranteeing that:
     * <ul>
     * <li>All compressible artifact files, e.g. current store files, are compressed as a per execution ZIP file</li>
     * <li>Individual artifacts are moved from the history storages into the compressed ZIP files</li>
     * <li>Node parts of certain artifacts are extracted into dedicated files for example, response parts</li>
     * </ul>
     *
     * @param accountConfig account config
     * @param compressor    compression facade implementation
     * @throws IOException when anything goes wrong
     */
    void compressHistory(AccountConfig accountConfig, CompressionPurgeTask.Compressor compressor) throws IOException;

    /**
     * Purge expired history storage using the context for further detail guaranteeing that:
     * <ul>
     * <li>Compressed archive execution content is unconditionally and entirely deleted regardless of result and artifacts</li>
     * <li>A compression configuration is provided to also delete CANCELLED, ORPHANED or paused executions</li>
     * <li>Otherwise all remaining artifact and empty directories within storages are deleted</li>
     * </ul>
     *
     * @param accountConfig account config
     * @param purgeTime the purge cutoff time (current - min execution timeout)
     * @param purgeContext detailed context for selective purging
     */
    void purgeHistory(AccountConfig accountConfig, long purgeTime, PurgeContext purgeContext);

    /**
     * Creates a new stream tracker which tracks the writes to process data stores. The returned stream, when closed,
     * is allowed to terminate the execution by closing it.
     *
     * @param accountConfig account config
     * @param executionId   the execution identifier
     * @param dataStoreId   the data store identifier rendered by the {@link DataStoreId}
     * @return the tracking stream representing the contents of the tracked data store
     */
    PrintStream openCurrentStoreTracker(AccountConfig accountConfig, String executionId, DataStoreId dataStoreId);

    /**
     * Deletes all the current store tracker files for the execution, typically at the end of the execution
     *
     * @param accountConfig account config
     * @param executionId   the execution identifier
     */
    void deleteCurrentStoreTrackers(AccountConfig accountConfig, String executionId);

    /**
     * Creates a stream tracker which tracks the exception that is caused by the data store read
     *
     * @param accountConfig account config
     * @param executionId   execution identifier
     * @param dataStoreId   data store identifier rendered by the {@link DataStoreId}
     * @return PrintStream opened to the file which will contains the error trace if thrown
     */
    PrintStream openErroredStoreTracker(AccountConfig accountConfig, String executionId, DataStoreId dataStoreId);

    /**
     * Find all the errored store tracker files for the execution which are the places where the execution has thrown
     * a langauge error.
     *
     * @param accountConfig account config
     * @param executionId   the execution identifier
     * @return open streams to the trackers, the caller is responsible for closing them
     */
    Iterator<TrackedError> listErroredStoreTrackers(AccountConfig accountConfig, String executionId);

    /**
     * Creates a new stream tracker which tracks the writes to process start data stores.
     *
     * @param accountConfig account config
     * @param executionId   the execution identifier
     * @return the tracking stream representing the contents of the tracked data store
     */
    PrintStream openStartStoreTracker(AccountConfig accountConfig, String executionId);

    /**
     * Find all the start store tracker files for the execution
     *
     * @param accountConfig account config
     * @param executionId   the execution identifier
     * @return the data store ids of the start store trackers
     */
    List<DataStoreId> listStartStoreTrackers(AccountConfig accountConfig, String executionId);

    /**
     * Deletes all the start store trackers for the execution, typically at the end of the execution
     *
     * @param accountConfig account config
     * @param executionId   the execution identifier
     */
    void deleteStartStoreTrackers(AccountConfig accountConfig, String executionId);

    /**
     * Reads the process metrics from the history storage by a request from the platform.
     *
     * @param accountConfig account config
     * @param executionId   execution identifier
     * @param inclusive     indication of the metrics to read
     * @return the stored metrics
     */
    ProcessMetrics readProcessMetrics(AccountConfig accountConfig, String executionId, boolean inclusive);

    /**
     * Writes process metrics to the history storage.
     * This method is called with the stored data at the end of every execution and automatically with the inclusive
     * metrics provided by the coordinator host.
     *
     * @param accountConfig account config
     * @param executionId   execution identifier
     * @param metrics       the metrics to be stored
     * @param inclusive     indication of the metrics type
     */
    void writeProcessMetrics(AccountConfig accountConfig, String executionId, ProcessMetrics metrics, boolean inclusive);

    /**
     * Removes all resources for the completed execution.
     *
     * @param accountConfig account config
     * @param executionId   execution identifier
     */
    void cleanupExecution(AccountConfig accountConfig, String executionId);

    /**
     * An immutable store error tracker context which represents the error trace InputStream and its data store id
     */
    class TrackedError {
        /**
         * The stream is handed over open; whoever receives this object owns it and must close it.
         */
        private final InputStream _content;
        /**
         * Tells which data store the error trace in the content belongs to.
         */
        private final DataStoreId _dataStoreId;

        /**
         * Neither argument is checked, so null is kept as given. Only the references are fixed;
         * the stream itself still changes as it is read.
         */
        public TrackedError(InputStream content, DataStoreId dataStoreId) {
            this._content = content;
            this._dataStoreId = dataStoreId;
        }

        /**
         * The same stream is returned on every call, so a second reader sees only what earlier
         * reads left unconsumed.
         */
        public InputStream getContent() {
            return _content;
        }

        public DataStoreId getDataStoreId() {
            return _dataStoreId;
        }
    }

}
