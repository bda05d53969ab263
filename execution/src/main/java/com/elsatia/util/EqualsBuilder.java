package com.elsatia.util;

import java.util.Objects;

/**
 * Builds an {@code equals} result from field comparisons.
 */
public class EqualsBuilder {
  private boolean _equals = true;

  /** Creates a builder whose result starts as true. */
  public EqualsBuilder() {
  }

  /** Compares two objects with {@code equals}, null-safely. */
  public EqualsBuilder append(Object a, Object b) {
    if (_equals) {
      _equals = Objects.equals(a, b);
    }
    return this;
  }

  /** Compares two longs. */
  public EqualsBuilder append(long a, long b) {
    if (_equals) {
      _equals = a == b;
    }
    return this;
  }

  /** Returns true when every comparison so far was equal. */
  public boolean isEquals() {
    return _equals;
  }
}
