/*
 * Supplies the purge tasks for account data managed by the execution engine. getPurgeTasks builds
 * a PurgeTasks holding a history task and a data task in one list and a local-storage task in
 * another, with null in its first and third arguments. The history task trims history records,
 * then the error and recovery directories by the logs cutoff, and then compresses history. The
 * data task trims the data directory against the data cutoff with the account's archive directory,
 * then purges temp data and compresses data stores. The local task acts only for accounts with
 * local storage.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.execution.persistence.ExecutionHistoryPersistenceManager;
import com.elsatia.purge.AccountPurgeTask;
import com.elsatia.purge.CompressionPurgeTask;
import com.elsatia.purge.PurgeContext;
import com.elsatia.purge.PurgeLimits;
import com.elsatia.purge.PurgeTaskProvider;
import com.elsatia.purge.SimplePurgeTask;
import com.elsatia.store.StoreFactory;

import java.io.IOException;
import java.util.Arrays;

/**
 * Standard purge tasks for execution engine managed account data.
 */
public class ExecutionPurgeTasks implements PurgeTaskProvider
{
    @Override
    public PurgeTasks getPurgeTasks(ContainerConfig config) throws Exception
    {
        // The cast on the first element makes Arrays.asList produce a List<AccountPurgeTask> for
        // both task classes.
        return new PurgeTasks(null,
                Arrays.asList((AccountPurgeTask)new ExecutionHistoryPurgeTask(), new ExecutionDataPurgeTask()),
                null, Arrays.asList(new ExecutionLocalPurgeTask()));
    }

    /**
     * Runs history deletion, error and recovery cleanup, and log compression in that order for one
     * account.
     */
    private static final class ExecutionHistoryPurgeTask implements AccountPurgeTask
    {
        private final AccountPurgeTask _compressLogsTask;

        private ExecutionHistoryPurgeTask()
        {
            // One compression task is created per history task and reused on every purge call.
            _compressLogsTask = new ExecutionLogsCompressTask();
        }

        @Override
        public void purge(PurgeLimits limits, AccountConfig accountConfig, PurgeContext context)
        {
            ExecutionHistoryPersistenceManager.getInstance().purgeHistory(accountConfig, limits.getLogsCutoffTime(), context);

            // errors specifically go through the same date-based cutoff as logs
            SimplePurgeTask.purge(ExecutionManager.getErrorDirectory(accountConfig), limits.getLogsCutoffTime(), true, context);
            // submission resumption records go through the same date-based cutoff as logs
            SimplePurgeTask.purge(ExecutionManager.getRecoveryDirectory(accountConfig), limits.getLogsCutoffTime(), true, context);

            // Compression runs last, after every deletion by the logs cutoff has finished.
            _compressLogsTask.purge(limits, accountConfig, context);
        }
    }

    private static final class ExecutionDataPurgeTask implements AccountPurgeTask
    {
        @Override
        public void purge(PurgeLimits limits, AccountConfig accountConfig, PurgeContext context)
        {
            // Uses the data cutoff rather than the logs cutoff, and passes the account's archive
            // data directory along.
            SimplePurgeTask.purge(accountConfig.getDataDirectory(),
                    limits.getDataCutoffTime(), true, false, true, accountConfig.getArchiveDataDir(), context);

            StoreFactory.purgeTempDataDirectory(accountConfig.getTempDataDirectory(), limits);
            // Temp data is purged before data stores are compressed, both using the same limits.
            StoreFactory.compressDataStores(limits, accountConfig, context);
        }
    }

    /**
     * Purges transient account data stored in local (transient) storage.
     */
    private static final class ExecutionLocalPurgeTask implements AccountPurgeTask
    {
        @Override
        public void purge(PurgeLimits limits, AccountConfig accountConfig, PurgeContext context)
        {
            // Accounts without local storage are skipped; local data is trimmed by the temp
            // cutoff, not the data cutoff.
            if (accountConfig.hasLocalStorage())
            {
                // purge local data and local temp data directories
                SimplePurgeTask.purge(accountConfig.getLocalDataDirectory(),
                        limits.getTempCutoffTime(), true, false, true, context);
                StoreFactory.purgeTempDataDirectory(accountConfig.getLocalTempDataDirectory(), limits);
            }
        }
    }

    private static final class ExecutionLogsCompressTask extends CompressionPurgeTask implements AccountPurgeTask
    {
        @Override
        public void purge(PurgeLimits limits, AccountConfig accountConfig, PurgeContext context)
        {
            // Hands both the compression time and the logs cutoff to CompressionPurgeTask.compress
            // for this account.
            compress(limits.getCompressionTime(), limits.getLogsCutoffTime(), accountConfig, context);
        }

        @Override
        protected void compressDirs(Compressor compressor) throws IOException
        {
            // The compressor's config is cast back to AccountConfig so the history manager can
            // compress that account's history.
            AccountConfig accountConfig = (AccountConfig)compressor.getConfig();

            ExecutionHistoryPersistenceManager.getInstance().compressHistory(accountConfig, compressor);
        }
    }
}
