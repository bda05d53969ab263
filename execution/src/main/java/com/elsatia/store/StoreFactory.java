package com.elsatia.store;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.PersistenceConfig;
import com.elsatia.container.config.PersistenceHoldability;
import com.elsatia.purge.CompressionPurgeTask;
import com.elsatia.purge.PurgeContext;
import com.elsatia.purge.PurgeLimits;
import com.elsatia.purge.SimplePurgeTask;
import com.elsatia.util.LogUtil;
import com.elsatia.util.retry.NeverRetry;
import com.elsatia.util.retry.RetryStrategy;
import com.elsatia.util.retry.Retryable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.logging.Logger;

/**
 * Creates data stores and maintains the data directories. A write store is a new directory,
 * named by its {@link DataStoreId}, under the data directory of its persistence config.
 */
public final class StoreFactory
{
  private static final Logger LOG = LogUtil.getLogger(StoreFactory.class);

  private StoreFactory()
  {
  }

  /**
   * Creates a write store with the account's default persistence.
   *
   * @param accountConfig the account
   * @return the new store
   */
  public static WriteStore createWriteStore(AccountConfig accountConfig)
  {
    return createWriteStore(accountConfig.getDefaultPersistenceConfig());
  }

  /**
   * Creates a write store under the data directory of the persistence config.
   *
   * @param persistenceConfig the persistence of the store
   * @return the new store
   * @throws UncheckedIOException if the store directory cannot be created
   */
  public static WriteStore createWriteStore(PersistenceConfig persistenceConfig)
  {
    DataStoreId id = DataStoreId.newId();
    File directory = new File(persistenceConfig.getDataDirectory(), id.toString());
    try {
      Files.createDirectories(directory.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to create data store " + directory, e);
    }
    return new WriteStore(persistenceConfig, id, directory);
  }

  /**
   * Creates a read store over the documents of a write store.
   *
   * @param writeStore the write store
   * @return the read store
   */
  public static ReadStore createReadStore(WriteStore writeStore)
  {
    return new ReadStore(writeStore.getId(), writeStore.getDirectory());
  }

  /**
   * Opens the store that the result data of another execution or process names. The result data is
   * a {@link DataStoreId}, its text, a {@link ReadStore} or a {@link WriteStore}. The store is
   * looked up under the data directory of the persistence config, if given, otherwise where the
   * given store lies. While it is not visible yet (shared storage), the lookup is retried.
   *
   * @param resultData the result data, may be null
   * @param persistenceConfig the persistence the data was written with, may be null for a store
   * @param retryStrategy how long to wait for the store, may be null for no retry
   * @return the read store, or null for null result data
   * @throws IllegalArgumentException if the result data names no store
   * @throws IllegalStateException if the store cannot be found
   */
  public static ReadStore loadSharedReadStore(Object resultData, PersistenceConfig persistenceConfig,
                                              RetryStrategy retryStrategy)
  {
    if (resultData == null) {
      return null;
    }
    final DataStoreId id;
    File ownDirectory = null;
    if (resultData instanceof ReadStore) {
      id = ((ReadStore) resultData).getId();
      ownDirectory = ((ReadStore) resultData).getDirectory();
    } else if (resultData instanceof WriteStore) {
      id = ((WriteStore) resultData).getId();
      ownDirectory = ((WriteStore) resultData).getDirectory();
    } else if (resultData instanceof DataStoreId) {
      id = (DataStoreId) resultData;
    } else if (resultData instanceof String) {
      try {
        id = DataStoreId.fromString((String) resultData);
      } catch (ParseException e) {
        throw new IllegalArgumentException("Result data is not a data store id: " + resultData, e);
      }
    } else {
      throw new IllegalArgumentException("Result data is not a data store: " + resultData.getClass().getName());
    }
    File dataDirectory = persistenceConfig != null ? persistenceConfig.getDataDirectory() : null;
    final File directory = dataDirectory != null ? new File(dataDirectory, id.toString()) : ownDirectory;
    if (directory == null) {
      throw new IllegalArgumentException("No data directory for data store " + id);
    }
    try {
      return new Retryable<ReadStore>(retryStrategy != null ? retryStrategy : NeverRetry.INSTANCE) {
        @Override
        protected ReadStore execute() throws IOException
        {
          if (!directory.isDirectory() && !CompressionPurgeTask.toCompressedDirFile(directory).isFile()) {
            throw new FileNotFoundException("Data store " + id + " not found at " + directory);
          }
          return new ReadStore(id, directory);
        }

        @Override
        public String toString()
        {
          return "Load data store " + directory;
        }
      }.call();
    } catch (Exception e) {
      throw new IllegalStateException("Unable to load data store " + id, e);
    }
  }

  /**
   * Ends the hold of an execution's data held for its submitter (IMMEDIATE_PURGE_HOLD) by deleting
   * the execution's temp data directory. Other persistence configs are left alone.
   *
   * @param persistenceConfig the execution's persistence, may be null
   */
  public static void releaseTempDataHold(PersistenceConfig persistenceConfig)
  {
    if (persistenceConfig == null || persistenceConfig.getHoldability() != PersistenceHoldability.IMMEDIATE_PURGE_HOLD) {
      return;
    }
    File tempDataDirectory = persistenceConfig.getTempDataDirectory();
    if (tempDataDirectory != null) {
      SimplePurgeTask.purge(tempDataDirectory, Long.MAX_VALUE, true, true, true, null);
    }
  }

  /**
   * Deletes the content of a temp data directory last modified before the temp cutoff, held data
   * included, and the directories left empty.
   *
   * @param tempDataDirectory the temp data directory
   * @param limits the cutoffs
   */
  public static void purgeTempDataDirectory(File tempDataDirectory, PurgeLimits limits)
  {
    SimplePurgeTask.purge(tempDataDirectory, limits.getTempCutoffTime(), true, false, true, null);
  }

  /**
   * Compresses the data stores of the account last modified between the data cutoff and the
   * compression time; each becomes {@code <store>.zip}, which read stores still read.
   *
   * @param limits the cutoffs
   * @param accountConfig the account
   * @param context details of the purge run
   */
  public static void compressDataStores(PurgeLimits limits, final AccountConfig accountConfig, PurgeContext context)
  {
    new CompressionPurgeTask() {
      @Override
      protected void compressDirs(Compressor compressor) throws IOException
      {
        File[] stores = accountConfig.getDataDirectory().listFiles(File::isDirectory);
        if (stores == null) {
          return;
        }
        for (File store : stores) {
          if (!isDataStoreName(store.getName())) {
            continue;
          }
          try {
            compressor.maybeCompress(store);
          } catch (IOException e) {
            LogUtil.warning(LOG, "Unable to compress data store " + store, e);
          }
        }
      }
    }.compress(limits.getCompressionTime(), limits.getDataCutoffTime(), accountConfig, context);
  }

  private static boolean isDataStoreName(String name)
  {
    try {
      DataStoreId.fromString(name);
      return true;
    } catch (ParseException e) {
      return false;
    }
  }
}
