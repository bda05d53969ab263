package com.elsatia.execution;

import com.elsatia.connector.ConnectorActionContextDetails;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.PersistenceConfig;
import com.elsatia.container.config.PersistenceHoldability;
import com.elsatia.container.config.quota.LongQuota;
import com.elsatia.container.config.quota.Quota;
import com.elsatia.container.config.quota.QuotaManager;
import com.elsatia.container.config.quota.QuotaType;
import com.elsatia.execution.persistence.ExecutionHistoryPersistence;
import com.elsatia.execution.persistence.ExecutionHistoryPersistenceManager;
import com.elsatia.store.Limiter;
import com.elsatia.store.ReadStore;
import com.elsatia.store.StoreFactory;
import com.elsatia.store.WriteStore;
import com.elsatia.store.impl.QuotaByteCountLimiter;
import com.elsatia.util.Args;
import com.elsatia.util.LogUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.retry.NeverRetry;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Utility methods for listener executions.
 */
public class ListenerExecutionUtil
{
    private final static Logger LOG = Logger.getLogger("com.elsatia.execution");

    /**
     * Creates a {@link ListenerTaskTemplate} that does not hold the execution data.
     *
     * @param accountConfig account config for this execution
     * @param processId the process id to execute
     * @param directory the container directory for this execution submitter. This is used to locate and claim
     *                  resources that belong to this submitter such as processes
     * @return the template for subsequently published tasks
     */
    public static ListenerTaskTemplate createListenerTaskTemplate(AccountConfig accountConfig, String processId,
                                                                  String directory)
    {
        // Delegates with hold=false; the result matters only when immediate purge applies.
        return createListenerTaskTemplate(accountConfig, processId, directory, false);
    }

    /**
     * Creates a {@link ListenerTaskTemplate} which allows setting the {@link PersistenceHoldability} of the data
     *
     * @param accountConfig account config for this execution
     * @param processId the process id to execute
     * @param directory the container directory for this execution submitter. This is used to locate and claim
     *                  resources that belong to this submitter such as processes
     * @param hold hold the execution data forever or data purge time?
     * @return the template for subsequently published tasks
     */
    public static ListenerTaskTemplate createListenerTaskTemplate(AccountConfig accountConfig, String processId,
            String directory, boolean hold)
    {
        // Without details the template keeps the details its task config resolves. No data limit
        // is set here.
        return createListenerTaskTemplate(accountConfig, processId, directory, hold, null);
    }

    /**
     * Creates a {@link ListenerTaskTemplate} which allows setting the {@link PersistenceHoldability} of the data
     *
     * @param accountConfig account config for this execution
     * @param processId the process id to execute
     * @param directory the container directory for this execution submitter. This is used to locate and claim
     *                  resources that belong to this submitter such as processes
     * @param hold hold the execution data forever or data purge time?
     * @param details the execution details for this template. The caller is responsible for setting the templates data limit
     * @return the template for subsequently published tasks
     */
    public static ListenerTaskTemplate createListenerTaskTemplate(AccountConfig accountConfig, String processId,
            String directory, boolean hold, ExecutionDetails details)
    {
        // A null action context means the write store gets no listen meta data tracker.
        return createListenerTaskTemplate(accountConfig,
                                          processId,
                                          directory,
                                          hold,
                                          details,
                                          null);
    }

    /**
     * Creates a {@link ListenerTaskTemplate} which allows setting the {@link PersistenceHoldability} of the Data.
     *
     * @param accountConfig account config for this execution
     * @param processId the process id to execute
     * @param directory the container directory for this execution submitter. This is used to locate and claim
     *                  resources that belong to this submitter such as processes
     * @param hold hold the execution data forever or data purge time
     * @param details the execution details for this template. The caller is responsible for setting the templates data limit
     * @param actionContextDetails details of the given connector action
     * @return the template for subsequently published tasks
     */
    public static ListenerTaskTemplate createListenerTaskTemplate(AccountConfig accountConfig,
                                                                  String processId,
                                                                  String directory,
                                                                  boolean hold,
                                                                  ExecutionDetails details,
                                                                  ConnectorActionContextDetails actionContextDetails) {
        // No existing store is given, so the template creates its write store lazily on first use.
        return new ListenerTaskTemplate(accountConfig,
                                        processId,
                                        directory,
                                        hold,
                                        details,
                                        actionContextDetails);
    }

    /**
     * Creates a {@link ListenerTaskTemplate} that writes to an existing write store.
     *
     * @param accountConfig account config for this execution
     * @param processId the process id to execute
     * @param directory the container directory for this execution submitter
     * @param hold hold the execution data forever or data purge time
     * @param details the execution details for this template
     * @param actionContextDetails details of the given connector action
     * @param existingStore the existing write store for document accumulation
     * @param batchExecutionId the execution identifier belonging to the existing write store
     * @return the template for subsequently published tasks
     */
    public static ListenerTaskTemplate createDeferredListenerTaskTemplate(AccountConfig accountConfig,
                                                                  String processId,
                                                                  String directory,
                                                                  boolean hold,
                                                                  ExecutionDetails details,
                                                                  ConnectorActionContextDetails actionContextDetails,
                                                                  WriteStore existingStore,
                                                                  String batchExecutionId) {
        // Both checks run before construction, so a supplied store is always paired with the id of
        // the execution it belongs to.
        Args.notNull(existingStore, "write store is null");
        Args.notEmpty(batchExecutionId, "execution id for the write store is empty");
        return new ListenerTaskTemplate(accountConfig,
                                        processId,
                                        directory,
                                        hold,
                                        details,
                                        actionContextDetails,
                                        existingStore,
                                        batchExecutionId);
    }

    /**
     * Retrieves the ReadStore from the result data in the {@link ExecutionResponse}.
     * @param response any response returned by the ExecutionService
     * @return the result data read store
     */
    public static ReadStore getResultDataFromConfigContext(ExecutionResponse response)
    {
        // Reads through the persistence config saved in the response, so data is loaded from where
        // the execution wrote it.
        return StoreFactory.loadSharedReadStore(response.getResultData(),
                                                response.getPersistenceConfig(),
                                                ContainerConfig.MEDIUM_RETRY);
    }

    /**
     * Factory for a listener specific persistence config
     * @param accountConfig account config for this execution
     * @param executionDetails properties describing data workloads
     * @param executionId the listener specific execution id
     * @param hold keep the data?
     */
    public static PersistenceConfig createListenerPersistenceConfig(AccountConfig accountConfig,
                                                                    ExecutionDetails executionDetails,
                                                                    String executionId,
                                                                    boolean hold)
    {
        // Listener executions always run in NORMAL mode; only the workload comes from the details.
        ExecutionBehavior behavior = ExecutionBehavior.valueOf(ExecutionMode.NORMAL, executionDetails.getWorkload());
        PersistenceHoldability persistenceHoldability = getPersistenceHoldabilityForExecution(accountConfig,
                                                                                              executionDetails,
                                                                                              hold);
        return ExecutionManager.getExecutionPersistence(accountConfig,
                                                        behavior,
                                                        persistenceHoldability,
                                                        executionId);
    }

    /**
     * Gets the {@link PersistenceHoldability} value for the given {@link ExecutionDetails} and {@code hold} value
     *
     * @param accountConfig the accountConfig associated with this execution
     * @param executionDetails the details of this execution
     * @param hold the holdability of this execution
     * @return the {@link PersistenceHoldability} for this execution
     */
    private static PersistenceHoldability getPersistenceHoldabilityForExecution(final AccountConfig accountConfig, final ExecutionDetails executionDetails, final boolean hold) {
        // DEFAULT unless the account or the execution asks for immediate purge. Hold has an effect
        // only in that case: hold=true without immediate purge still yields DEFAULT.
        PersistenceHoldability persistenceHoldability = PersistenceHoldability.DEFAULT;

        // Either flag alone is enough.
        if (accountConfig.isPurgeImmediately() || executionDetails.isPurgeDataImmediately()) {
            persistenceHoldability = hold ? PersistenceHoldability.IMMEDIATE_PURGE_HOLD : PersistenceHoldability.IMMEDIATE_PURGE;
        }

        return persistenceHoldability;
    }

    /**
     * Remove any non-database data that may be held by {@code executionId}.
     * @param accountConfig current account config
     * @param executionId the execution to purge data for
     * @deprecated call the alternative clearDataHold directly
     */
    @Deprecated
    public static void clearDataHold(AccountConfig accountConfig, String executionId)
    {
        clearDataHold(accountConfig,executionId,null);
    }

    /**
     * Remove any non-database data that may be held by {@code executionId}.
     * @param accountConfig current account config
     * @param executionId the execution to purge data for
     * @param response (optional) the execution response to clear the data hold for
     */
    public static void clearDataHold(AccountConfig accountConfig, String executionId, ExecutionResponse response)
    {
        // When a response is given, its persistence config is used directly and no lookup happens.
        if (response == null)
        {
            // Without an account or a non-blank id there is nothing to look up, so this returns
            // silently.
            if (accountConfig == null || StringUtil.isBlank(executionId))
            {
                return;
            }

            ExecutionHistoryPersistence persistence = ExecutionHistoryPersistenceManager.getInstance();

            try
            {
                // Checking existence first lets a missing record return quietly instead of going
                // through the exception path.
                if (persistence.doesExecutionResponseExist(accountConfig, executionId))
                {
                    // A single attempt with no retry. On failure the response stays null and the
                    // hold is left in place.
                    response = persistence.readExecutionResponse(accountConfig, executionId, NeverRetry.INSTANCE);
                }
            }
            catch (Exception e)
            {
                // Lookup errors are only logged, never thrown to the caller.
                LogUtil.warnDebug(LOG, "Errors occurred removing data hold for execution " + executionId + " [" + accountConfig.getAccountId() + "]", e);
            }

            if (response == null)
            {
                return;
            }
        }

        StoreFactory.releaseTempDataHold(response.getPersistenceConfig());
    }

    /**
     * Get an {@link Limiter} based on the input data quota for a particular workload
     * @param accountConfig      account config
     * @param workload           used to determine the input data quota
     * @return null if the workload does not have an input data quota greater than zero
     */
    public static Limiter getInputLimiterForWorkload(AccountConfig accountConfig, Workload workload)
    {
        // Workloads with no input quota type get no limiter.
        QuotaType dataQuotaType = workload.getInputDataQuota();
        if(dataQuotaType != null)
        {
            Quota quota = QuotaManager.getInstance(accountConfig.getContainerConfig()).getQuota(accountConfig, dataQuotaType);
            // A limit of zero or less means unlimited, so null is returned. The cast requires
            // input data quotas to be LongQuota instances.
            if (quota != null && ((LongQuota)quota).getLimit() > 0)
            {
                return new QuotaByteCountLimiter(quota);
            }
        }

        return null;
    }

    /**
     * Ensures that the results of an execution from ExecutionService.submit or ExecutionService.submitSynchronous are
     * stored persistently so they can be randomly accessed at a later point.
     * @param accountConfig account config
     * @param response result of an execution from ExecutionService.submit or ExecutionService.submitSynchronous
     * @param config configuration of the given execution
     * @throws IOException if there are errors writing the response
     */
    public static void ensurePersistentResults(AccountConfig accountConfig, ExecutionResponse response, ExecutionTaskConfig config) throws IOException
    {
        // Stored under the task config's execution id, so a later read with that id finds this
        // response.
        ExecutionHistoryPersistenceManager.getInstance().writeExecutionResponse(accountConfig, config.getExecutionId(), response);
    }

    /**
     * Gets the execution details for the given processId and directory
     * @param accountConfig account config
     * @param processId process id
     * @param directory directory
     * @return ExecutionDetails
     */
    public static ExecutionDetails getExecutionDetails(AccountConfig accountConfig, String processId, String directory) {
        // A throwaway task config with only account, process and directory set, used solely to
        // resolve the details.
        return new ExecutionTaskConfig(null, accountConfig, processId, null, directory, 0L, null, null, null, null, null).getExecutionDetails(accountConfig);
    }

}
