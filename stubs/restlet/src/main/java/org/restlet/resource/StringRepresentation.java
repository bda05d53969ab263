// Stand-in replacing Restlet 1.x's client class org.restlet.resource.StringRepresentation, written from the callers.
package org.restlet.resource;

import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.CharacterSet;
import org.restlet.data.Language;
import org.restlet.data.MediaType;

/**
 * A text representation, encoded with its character set (UTF-8 when none is given).
 */
public class StringRepresentation extends Representation {

  private final String _text;

  /**
   * Creates a text representation.
   *
   * @param text the text
   * @param mediaType the media type
   * @param language the language, ignored (may be null)
   * @param characterSet the character set, UTF-8 when null
   */
  public StringRepresentation(CharSequence text, MediaType mediaType, Language language, CharacterSet characterSet) {
    super(mediaType);
    _text = text == null ? "" : text.toString();
    setCharacterSet(characterSet == null ? CharacterSet.UTF_8 : characterSet);
  }

  @Override
  public void write(OutputStream out) throws IOException {
    out.write(_text.getBytes(getCharacterSet().toCharset()));
  }
}
