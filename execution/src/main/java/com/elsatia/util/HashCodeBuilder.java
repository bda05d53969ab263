package com.elsatia.util;

/**
 * Builds a hash code from field values (start 17, multiplier 37).
 */
public class HashCodeBuilder {
  private static final int MULTIPLIER = 37;

  private int _total = 17;

  /** Creates a builder. */
  public HashCodeBuilder() {
  }

  /** Adds an object's own hash code; null adds 0. */
  public HashCodeBuilder append(Object value) {
    _total = _total * MULTIPLIER + (value == null ? 0 : value.hashCode());
    return this;
  }

  /** Adds a long value. */
  public HashCodeBuilder append(long value) {
    _total = _total * MULTIPLIER + (int) (value ^ (value >>> 32));
    return this;
  }

  /** Returns the built hash code. */
  public int toHashCode() {
    return _total;
  }

  /** Returns the built hash code, the same as {@link #toHashCode()}. */
  @Override
  public int hashCode() {
    return toHashCode();
  }
}
