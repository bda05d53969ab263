/*
 * Wraps another persistence configuration and passes each getter and the one setter straight to
 * it, so a subclass can override a single setting while every other answer stays the wrapped
 * one's. The wrapped object is held by reference, so changes made through this wrapper land on it.
 */
package com.elsatia.container.config;

import java.io.File;

/**
 * A persistence configuration that forwards every method to a delegate; subclasses override single settings.
 */
public class DelegatePersistenceConfig implements PersistenceConfig {
  private static final long serialVersionUID = 1L;

  private final PersistenceConfig _delegate;

  /**
   * Creates a configuration forwarding to the given one.
   */
  public DelegatePersistenceConfig(PersistenceConfig delegate) {
    // Rejecting null here lets every forwarding method call the delegate without a check.
    if (delegate == null) {
      throw new IllegalArgumentException("delegate is null");
    }
    _delegate = delegate;
  }

  @Override
  public PersistenceConfigType getType() {
    return _delegate.getType();
  }

  @Override
  public long getMemoryCacheLimit() {
    return _delegate.getMemoryCacheLimit();
  }

  @Override
  public boolean isUseAtomicDocumentSharingOnlyOnWindows() {
    return _delegate.isUseAtomicDocumentSharingOnlyOnWindows();
  }

  @Override
  public boolean isDisableSyncOnDocumentClose() {
    return _delegate.isDisableSyncOnDocumentClose();
  }

  /**
   * Each answer is forwarded on its own, so a subclass overriding getHoldability still gets the
   * delegate's isPurgeImmediately unless it overrides that too.
   */
  @Override
  public boolean isPurgeImmediately() {
    return _delegate.isPurgeImmediately();
  }

  @Override
  public boolean isHoldForSubmitter() {
    return _delegate.isHoldForSubmitter();
  }

  @Override
  public PersistenceHoldability getHoldability() {
    return _delegate.getHoldability();
  }

  @Override
  public void setRequiresSharedData(boolean requiresSharedData) {
    // Writes through to the delegate, so other holders of it see the change.
    _delegate.setRequiresSharedData(requiresSharedData);
  }

  @Override
  public File getDataDirectory() {
    return _delegate.getDataDirectory();
  }

  @Override
  public File getTempDataDirectory() {
    return _delegate.getTempDataDirectory();
  }

  @Override
  public String toString() {
    // An anonymous subclass has an empty simple name, giving just "[" plus the delegate's text and
    // "]".
    return getClass().getSimpleName() + "[" + _delegate + "]";
  }
}
