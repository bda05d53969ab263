/*
 * Prepares the execution task configuration and the inbound document store for a listener run. The
 * constructors build an ExecutionTaskConfig, either around a supplied batch execution id or with a
 * fresh one, and then either adopt a caller's existing write store or leave store creation to
 * getWriteStore(). Each store goes through configureWriteStore, which attaches the current
 * limiter, a track metadata tracker when connector action details exist, and the task's start
 * data. That happens once per store, so setLimiter must be called before the store is configured.
 * close() closes whichever store was created or adopted.
 */
package com.elsatia.execution;

import com.elsatia.connector.ConnectorActionContextDetails;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.PersistenceConfig;
import com.elsatia.store.Limiter;
import com.elsatia.store.MetaData;
import com.elsatia.store.MetaDataConstants;
import com.elsatia.store.MetaDataTracker;
import com.elsatia.store.StoreFactory;
import com.elsatia.store.WriteStore;
import com.elsatia.util.StringUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class ListenerTaskTemplate implements Closeable
{
    private final AccountConfig _accountConfig;
    private final ExecutionTaskConfig _executionTaskConfig;
    private final ConnectorActionContextDetails _connectorActionContextDetails;

    /**
     * Null until getWriteStore() creates it, unless a batch store was supplied at construction;
     * close() and isEmptyStore() depend on this null check.
     */
    private WriteStore _store;
    /**
     * Read only inside configureWriteStore, so a limiter set after the store exists never reaches
     * that store.
     */
    private Limiter _limiter;


    ListenerTaskTemplate(AccountConfig accountConfig,
                         String processId,
                         String directory,
                         boolean hold,
                         ExecutionDetails executionDetails,
                         ConnectorActionContextDetails connectorActionContextDetails) {
        // Passing null for both batch arguments makes the main constructor generate a fresh
        // execution id and defer the store to getWriteStore().
        this(accountConfig,
             processId,
             directory,
             hold,
             executionDetails,
             connectorActionContextDetails,
            null,
            null
        );
    }

    ListenerTaskTemplate(AccountConfig accountConfig,
                         String processId,
                         String directory,
                         boolean hold,
                         ExecutionDetails details,
                         ConnectorActionContextDetails connectorActionContextDetails,
                         WriteStore batchStore,
                         String batchExecutionID) {
        _accountConfig = accountConfig;

        // A non-empty batch id makes the task config carry the id that belongs to the supplied
        // store instead of a new one.
        if (StringUtil.isNotEmpty(batchExecutionID)) {
            _executionTaskConfig = new ExecutionTaskConfig(accountConfig,
                                                           processId,
                                                           ExecutionTaskConfig.Source.LISTENER,
                                                           directory,
                                                           batchExecutionID);
        } else {
            _executionTaskConfig = new ExecutionTaskConfig(accountConfig,
                                                           processId,
                                                           ExecutionTaskConfig.Source.LISTENER,
                                                           directory);
        }
        // Without details, the task config keeps the details and workload its own constructor
        // produced.
        if (details != null)
        {
            _executionTaskConfig.setExecutionDetails(details);
            _executionTaskConfig.setWorkload(details.getWorkload());
        }
        // must be set before an existing store is configured so its meta data tracker is added
        _connectorActionContextDetails = connectorActionContextDetails;
        if (batchStore != null) {
            _store = batchStore;
            // With an adopted store, the holdability comes from that store's persistence config
            // and the hold argument is ignored. The store is configured here while _limiter is
            // still null, so this class never gives it a limiter.
            _executionTaskConfig.setPersistenceHoldability(_store.getPersistenceConfig().getHoldability());
            configureWriteStore(_store);
        } else
        {
            //_store is lazily created when getWriteStore() is called..
            _executionTaskConfig.configureSubmitterPersistence(_accountConfig, hold);
        }
    }

    /**
     * Retrieves the execution task configuration.
     * @return the {@link ExecutionTaskConfig}.
     */
    public ExecutionTaskConfig getExecutionTaskConfig() {
        return _executionTaskConfig;
    }

    /**
     * Gets the limiter for this task template
     * @return null if there is no limit for this task
     */
    public Limiter getLimiter()
    {
        return _limiter;
    }

    /**
     * Sets a limiter that is applied to the write store created by this template.
     * This may be null for no limit.
     */
    public void setLimiter(Limiter newLimiter)
    {
        _limiter = newLimiter;
    }

    /**
     * Retrieves the current write store for the main document stream for this listener.
     * <p>Lazily creates and configures the store on first call.</p>
     * @return the write store for the writing of the inbound documents.
     */
    public WriteStore getWriteStore() {
        if (_store == null) {
            // The persistence config is resolved only at first use, so it reflects the holdability
            // the constructor chose through configureSubmitterPersistence.
            PersistenceConfig persistenceConfig = _executionTaskConfig.getPersistenceConfig(_accountConfig);
            _store = StoreFactory.createWriteStore(persistenceConfig);
            configureWriteStore(_store);
        }
        return _store;
    }

    /**
     * Method to configure a given {@link WriteStore} with limits, meta data and execution task data.
     *
     * @param writeStore the {@link WriteStore} to configure.
     */
    private void configureWriteStore(final WriteStore writeStore) {

        // Skipped when no limiter was set, so this template then sets no limiter on the store.
        if (_limiter != null)
        {
            writeStore.setLimiter(_limiter);
        }
        // The tracker reads _connectorActionContextDetails on every call, so it is attached only
        // when those details exist.
        if (_connectorActionContextDetails != null)
        {
            writeStore.setMetaDataTracker(new ListenMetaDataTracker());
        }
        _executionTaskConfig.setStartData(writeStore);
    }

    /**
     * Checks if the store is empty.
     * @return true if the store is empty or was not open, false if it has data.
     */
    public boolean isEmptyStore() {
        // Short-circuits on a null store so that checking emptiness never creates one; once a
        // store exists, a count of zero or less counts as empty.
        return _store == null || getWriteStore().getCount() <= 0;
    }

    /**
     * Delegates with this template's account and task config, so the response is written under the
     * task's execution id.
     */
    public void ensurePersistentResults(ExecutionResponse response) throws IOException
    {
        ListenerExecutionUtil.ensurePersistentResults(_accountConfig, response, _executionTaskConfig);
    }

    @Override
    public void close() throws IOException {
        // Closes a store supplied at construction as well as one created lazily; if
        // getWriteStore() was never called, nothing happens.
        if (_store != null) {
            _store.close();
        }
    }

    /**
     * Builds track metadata from the account, container, connector action and execution details;
     * each call yields a fresh record with the next incremental count.
     */
    private class ListenMetaDataTracker implements MetaDataTracker {
        /**
         * Atomic so that concurrent createTrackData calls get distinct counts: the first call
         * yields 1, the second 2, and so on.
         */
        private final AtomicInteger _nextWriteCounter = new AtomicInteger();

        @Override
        public MetaData createTrackData() {
            ContainerConfig containerConfig = _accountConfig.getContainerConfig();
            MetaData trackData = MetaDataConstants.createBaseTrackMetaData();

            trackData.setId(_accountConfig.getAccountId(), "connector",
                            containerConfig.getContainerIdentifier());
            trackData.setEffectiveContainer(_accountConfig.getEffectiveContainerIdentifier());
            trackData.setField("containername", containerConfig.getContainerName());
            trackData.setField("operationid",
                               _connectorActionContextDetails.getActionId());
            trackData.setField("operationname",
                               _connectorActionContextDetails.getOperationName());
            trackData.setField("connectionid",
                               _connectorActionContextDetails.getSettingsId());
            trackData.setIntField("step", 0);
            trackData.setField("executionid",
                               _executionTaskConfig.getExecutionId());
            ExecutionDetails executionDetails = _executionTaskConfig.getExecutionDetailsIfAvailable();
            // Prefers the name from the execution details when they are available, otherwise falls
            // back to the task config's own name.
            String name = executionDetails != null ? executionDetails.getName() : _executionTaskConfig.getName();
            trackData.setField("executionname",name);

            // Taken each time a record is created, not when the template was built.
            final Date processedDate = new Date();
            trackData.setDateField("dateprocessed", processedDate);
            trackData.setField("actiontype",
                               _connectorActionContextDetails.getActionType());
            trackData.setField("connectorname",
                               _connectorActionContextDetails.getConnectorName());
            trackData.setField("connectortype",
                               _connectorActionContextDetails.getConnectorType());
            trackData.setIntField("incrementalcount",
                                  getNextWriteCounter());
            trackData.setField("sourceconnectorname",
                               _connectorActionContextDetails.getConnectorName());
            trackData.setField("sourceconnectortype",
                               _connectorActionContextDetails.getConnectorType());
            trackData.setField("sourceactiontype",
                               _connectorActionContextDetails.getActionType());
            return trackData;
        }

        private int getNextWriteCounter() {
            return _nextWriteCounter.incrementAndGet();
        }
    }
}
