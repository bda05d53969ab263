package com.elsatia.store;

import com.elsatia.container.config.PersistenceConfig;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A data store being written: a directory holding one file per document, {@code <n>.dat}, and
 * beside it the document's metadata as properties, {@code <n>.properties}, numbered from 1 in the
 * order the writes start. A document becomes visible only once it is complete. Writes may run
 * concurrently. The limiter and the metadata tracker are not serialized.
 */
public class WriteStore implements Closeable, Serializable
{
  private static final long serialVersionUID = 1L;

  static final String DOCUMENT_SUFFIX = ".dat";
  static final String METADATA_SUFFIX = ".properties";
  private static final String TEMP_SUFFIX = ".tmp";
  private static final int BUFFER_SIZE = 8192;

  private final PersistenceConfig _persistenceConfig;
  private final DataStoreId _id;
  private final File _directory;
  private final AtomicLong _lastNumber = new AtomicLong();
  private final AtomicLong _count = new AtomicLong();
  private volatile boolean _closed;
  private transient volatile Limiter _limiter;
  private transient volatile MetaDataTracker _metaDataTracker;

  /**
   * @param persistenceConfig the persistence of the store
   * @param id the store id
   * @param directory the existing store directory
   */
  WriteStore(PersistenceConfig persistenceConfig, DataStoreId id, File directory)
  {
    _persistenceConfig = persistenceConfig;
    _id = id;
    _directory = directory;
  }

  /** @return the id of this store */
  public DataStoreId getId()
  {
    return _id;
  }

  /** @return the persistence this store was created with */
  public PersistenceConfig getPersistenceConfig()
  {
    return _persistenceConfig;
  }

  File getDirectory()
  {
    return _directory;
  }

  /**
   * Sets the limiter applied to the bytes of later writes; null for no limit.
   *
   * @param limiter the limiter
   */
  public void setLimiter(Limiter limiter)
  {
    _limiter = limiter;
  }

  /**
   * Sets the tracker asked for the metadata of each later document; null for no metadata.
   *
   * @param metaDataTracker the tracker
   */
  public void setMetaDataTracker(MetaDataTracker metaDataTracker)
  {
    _metaDataTracker = metaDataTracker;
  }

  /** @return the number of documents written completely */
  public long getCount()
  {
    return _count.get();
  }

  /**
   * Writes one document with the content of the stream, which is read to its end but not closed.
   * On failure, including an exceeded limit, nothing of the document remains.
   *
   * @param content the document content
   * @throws IOException if the store is closed, the limit is exceeded or writing fails
   */
  public void write(InputStream content) throws IOException
  {
    if (_closed) {
      throw new IOException("Data store " + _id + " is closed");
    }
    long number = _lastNumber.incrementAndGet();
    File document = new File(_directory, number + DOCUMENT_SUFFIX);
    File tempDocument = new File(_directory, number + DOCUMENT_SUFFIX + TEMP_SUFFIX);
    File metaData = new File(_directory, number + METADATA_SUFFIX);
    boolean done = false;
    try {
      try (FileOutputStream out = new FileOutputStream(tempDocument)) {
        Limiter limiter = _limiter;
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = content.read(buffer)) != -1) {
          if (limiter != null) {
            limiter.addBytes(n);
          }
          out.write(buffer, 0, n);
        }
        sync(out);
      }
      MetaDataTracker tracker = _metaDataTracker;
      if (tracker != null) {
        writeMetaData(tracker.createTrackData().getAsProperties(), metaData);
      }
      Files.move(tempDocument.toPath(), document.toPath(), StandardCopyOption.ATOMIC_MOVE);
      _count.incrementAndGet();
      done = true;
    } finally {
      if (!done) {
        Files.deleteIfExists(tempDocument.toPath());
        Files.deleteIfExists(metaData.toPath());
      }
    }
  }

  private void writeMetaData(Properties properties, File target) throws IOException
  {
    File temp = new File(target.getPath() + TEMP_SUFFIX);
    try {
      try (FileOutputStream out = new FileOutputStream(temp)) {
        properties.store(out, null);
        sync(out);
      }
      Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
    } finally {
      Files.deleteIfExists(temp.toPath());
    }
  }

  private void sync(FileOutputStream out) throws IOException
  {
    if (!_persistenceConfig.isDisableSyncOnDocumentClose()) {
      out.getFD().sync();
    }
  }

  /**
   * Closes the store: later writes fail. The documents stay.
   */
  @Override
  public void close()
  {
    _closed = true;
  }

  @Override
  public String toString()
  {
    return "WriteStore " + _id;
  }
}
