package com.elsatia.container.config;

import java.io.File;

/**
 * A persistence configuration holding every setting itself: the account defaults and the per-execution
 * configuration of executions whose data is purged immediately.
 */
public class FullPersistenceConfig implements PersistenceConfig {
  private static final long serialVersionUID = 1L;

  private final PersistenceConfigType _type;
  private final File _dataDir;
  private final File _tempDataDir;
  private final File _sharedTempDataDir;
  private final PersistenceHoldability _holdability;
  private final long _memoryCacheLimit;
  private final boolean _useAtomicDocumentSharingOnlyOnWindows;
  private final boolean _disableSyncOnDocumentClose;
  private volatile boolean _requiresSharedData = true;

  /**
   * Creates the configuration of one execution; its documents and temporary documents both live in
   * {@code tempDataDir}.
   *
   * @param type memory or disk
   * @param tempDataDir the directory of the execution's documents
   * @param sharedTempDataDir the shared counterpart of a local {@code tempDataDir}, or null
   * @param holdability how long the data is kept
   * @param memoryCacheLimit document bytes kept in memory
   * @param reserved not used here, callers pass 0
   * @param useAtomicDocumentSharingOnlyOnWindows atomic document sharing only on Windows
   * @param disableSyncOnDocumentClose no sync when a document file is closed
   */
  public FullPersistenceConfig(PersistenceConfigType type, File tempDataDir, File sharedTempDataDir,
      PersistenceHoldability holdability, long memoryCacheLimit, long reserved,
      boolean useAtomicDocumentSharingOnlyOnWindows, boolean disableSyncOnDocumentClose) {
    this(type, tempDataDir, tempDataDir, sharedTempDataDir, holdability, memoryCacheLimit,
        useAtomicDocumentSharingOnlyOnWindows, disableSyncOnDocumentClose);
  }

  /**
   * Creates a configuration with a separate data directory (the account defaults).
   */
  public FullPersistenceConfig(PersistenceConfigType type, File dataDir, File tempDataDir, File sharedTempDataDir,
      PersistenceHoldability holdability, long memoryCacheLimit,
      boolean useAtomicDocumentSharingOnlyOnWindows, boolean disableSyncOnDocumentClose) {
    _type = type;
    _dataDir = dataDir;
    _tempDataDir = tempDataDir;
    _sharedTempDataDir = sharedTempDataDir;
    _holdability = holdability != null ? holdability : PersistenceHoldability.DEFAULT;
    _memoryCacheLimit = memoryCacheLimit;
    _useAtomicDocumentSharingOnlyOnWindows = useAtomicDocumentSharingOnlyOnWindows;
    _disableSyncOnDocumentClose = disableSyncOnDocumentClose;
  }

  @Override
  public PersistenceConfigType getType() {
    return _type;
  }

  @Override
  public long getMemoryCacheLimit() {
    return _memoryCacheLimit;
  }

  @Override
  public boolean isUseAtomicDocumentSharingOnlyOnWindows() {
    return _useAtomicDocumentSharingOnlyOnWindows;
  }

  @Override
  public boolean isDisableSyncOnDocumentClose() {
    return _disableSyncOnDocumentClose;
  }

  @Override
  public boolean isPurgeImmediately() {
    return _holdability.isPurgeImmediately();
  }

  @Override
  public boolean isHoldForSubmitter() {
    return _holdability == PersistenceHoldability.IMMEDIATE_PURGE_HOLD;
  }

  @Override
  public PersistenceHoldability getHoldability() {
    return _holdability;
  }

  @Override
  public void setRequiresSharedData(boolean requiresSharedData) {
    _requiresSharedData = requiresSharedData;
  }

  @Override
  public File getDataDirectory() {
    return _dataDir;
  }

  @Override
  public File getTempDataDirectory() {
    return _tempDataDir;
  }

  @Override
  public String toString() {
    return "FullPersistenceConfig[type=" + _type + ", holdability=" + _holdability + ", tempDataDir=" + _tempDataDir
        + ", memoryCacheLimit=" + _memoryCacheLimit + "]";
  }
}
