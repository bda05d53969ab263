package com.elsatia.store;

import java.io.Serializable;
import java.security.SecureRandom;
import java.text.ParseException;

/**
 * Identifies a data store. {@link #toString()} gives the id text, made only of {@code [0-9a-z_.]}
 * and not starting with '.', so it is safe as a file name; {@link #fromString(String)} parses it
 * back.
 */
public class DataStoreId implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final SecureRandom RANDOM = new SecureRandom();

  private final String _id;

  /**
   * @param id the id text, already validated
   */
  protected DataStoreId(String id)
  {
    _id = id;
  }

  /**
   * Creates a new unique id: the creation time and a random part, both in base 36.
   *
   * @return the new id
   */
  public static DataStoreId newId()
  {
    return new DataStoreId(Long.toString(System.currentTimeMillis(), 36) + "_"
                           + Long.toUnsignedString(RANDOM.nextLong(), 36));
  }

  /**
   * Parses the text of {@link #toString()}.
   *
   * @param s the id text
   * @return the id
   * @throws ParseException if the text is empty, starts with '.' or has a character outside
   *         {@code [0-9a-z_.]}
   */
  public static DataStoreId fromString(String s) throws ParseException
  {
    if (s == null || s.isEmpty()) {
      throw new ParseException("Empty data store id", 0);
    }
    if (s.charAt(0) == '.') {
      throw new ParseException("Data store id starts with '.': " + s, 0);
    }
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || c == '_' || c == '.')) {
        throw new ParseException("Invalid character in data store id: " + s, i);
      }
    }
    return new DataStoreId(s);
  }

  @Override
  public boolean equals(Object o)
  {
    return o != null && o.getClass() == getClass() && _id.equals(((DataStoreId) o)._id);
  }

  @Override
  public int hashCode()
  {
    return _id.hashCode();
  }

  @Override
  public String toString()
  {
    return _id;
  }
}
