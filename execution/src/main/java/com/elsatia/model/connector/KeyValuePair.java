package com.elsatia.model.connector;

import java.io.Serializable;
import java.util.Objects;

/**
 * A name and a value, such as an access token request parameter or a JWT claim. Pairs are equal when both name and
 * value are equal.
 */
public class KeyValuePair implements Serializable {

  private static final long serialVersionUID = 1L;

  private String _name;
  private String _value;

  /**
   * Returns the name.
   */
  public String getName() {
    return _name;
  }

  /**
   * Returns the value.
   */
  public String getValue() {
    return _value;
  }

  /**
   * Sets the name and returns this pair.
   */
  public KeyValuePair withName(String name) {
    _name = name;
    return this;
  }

  /**
   * Sets the value and returns this pair.
   */
  public KeyValuePair withValue(String value) {
    _value = value;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof KeyValuePair)) {
      return false;
    }
    KeyValuePair other = (KeyValuePair) o;
    return Objects.equals(_name, other._name) && Objects.equals(_value, other._value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_name, _value);
  }

  @Override
  public String toString() {
    return _name + "=" + _value;
  }
}
