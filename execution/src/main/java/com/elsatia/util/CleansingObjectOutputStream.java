package com.elsatia.util;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An object stream that copes with values that cannot be written as they are. A value that is
 * not serializable is dropped (written as null) or fails the write, as the
 * {@link NotSerialStrategy} says. A throwable is written as it is only when the filter (if any)
 * accepts it and its class can be loaded through the class loader (if any); any other throwable
 * is replaced by a {@link CleansedException}.
 */
public class CleansingObjectOutputStream extends ObjectOutputStream {
  private static final Logger LOG = LogUtil.getLogger(CleansingObjectOutputStream.class);

  /**
   * What to do with a value that is not serializable.
   */
  public enum NotSerialStrategy {
    /** Fail the write with a {@link NotSerializableException}. */
    FAIL,
    /** Write null in place of the value. */
    DISCARD
  }

  private final ClassLoader _loader;
  private final NotSerialStrategy _notSerialStrategy;
  private final CollectionUtil.Filter<Throwable> _exceptionFilter;

  /**
   * Creates a stream without a class loader check.
   *
   * @param exceptionFilter accepts the throwables to write as they are; null accepts all
   */
  public CleansingObjectOutputStream(OutputStream out, NotSerialStrategy notSerialStrategy,
      CollectionUtil.Filter<Throwable> exceptionFilter) throws IOException {
    this(out, null, notSerialStrategy, exceptionFilter);
  }

  /**
   * Creates a stream whose throwables are written as they are only if their class resolves to the
   * same class through the given loader (the loader the reading side uses).
   *
   * @param loader the loader of the reading side, or null for no check
   * @param exceptionFilter accepts the throwables to write as they are; null accepts all
   */
  public CleansingObjectOutputStream(OutputStream out, ClassLoader loader, NotSerialStrategy notSerialStrategy,
      CollectionUtil.Filter<Throwable> exceptionFilter) throws IOException {
    super(out);
    _loader = loader;
    _notSerialStrategy = notSerialStrategy;
    _exceptionFilter = exceptionFilter;
    enableReplaceObject(true);
  }

  @Override
  protected Object replaceObject(Object obj) throws IOException {
    if (obj instanceof Throwable) {
      Throwable t = (Throwable) obj;
      if (t instanceof CleansedException || isAccepted(t)) {
        return t;
      }
      return new CleansedException(t);
    }
    if (obj instanceof Serializable || obj.getClass().isArray()) {
      return obj;
    }
    if (_notSerialStrategy == NotSerialStrategy.DISCARD) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("Discarding value of non-serializable " + obj.getClass().getName());
      }
      return null;
    }
    throw new NotSerializableException(obj.getClass().getName());
  }

  private boolean isAccepted(Throwable t) {
    if (_exceptionFilter != null && !_exceptionFilter.accept(t)) {
      return false;
    }
    if (_loader == null) {
      return true;
    }
    try {
      return Class.forName(t.getClass().getName(), false, _loader) == t.getClass();
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }
}
