// Stand-in replacing Restlet 1.x's client class org.restlet.data.CharacterSet, written from the callers.
package org.restlet.data;

import java.nio.charset.Charset;

/**
 * A character set of a representation.
 */
public final class CharacterSet {

  /** UTF-8. */
  public static final CharacterSet UTF_8 = new CharacterSet("UTF-8");

  private final String _name;

  /**
   * Creates a character set with the given name, such as "ISO-8859-1".
   */
  public CharacterSet(String name) {
    _name = name;
  }

  /**
   * Returns the name.
   */
  public String getName() {
    return _name;
  }

  /**
   * Returns the JDK charset of this name.
   */
  public Charset toCharset() {
    return Charset.forName(_name);
  }

  @Override
  public String toString() {
    return _name;
  }
}
