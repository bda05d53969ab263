// Stand-in replacing Restlet 1.x's client class org.restlet.resource.Representation, written from the callers.
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;

/**
 * The content of a request or response: a media type, an optional character set and the bytes that
 * {@link #write(OutputStream)} produces. It can be written more than once, so a request can be resent.
 */
public abstract class Representation {

  private MediaType _mediaType;
  private CharacterSet _characterSet;

  /**
   * Creates a representation of the given media type.
   */
  protected Representation(MediaType mediaType) {
    _mediaType = mediaType;
  }

  /**
   * Writes the content to the stream, leaving the stream open.
   */
  public abstract void write(OutputStream out) throws IOException;

  /**
   * Returns the content as a stream.
   */
  public InputStream getStream() throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    write(buffer);
    return new ByteArrayInputStream(buffer.toByteArray());
  }

  /**
   * Returns the content as text, decoded with the character set (UTF-8 when none is set).
   */
  public String getText() throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    write(buffer);
    return new String(buffer.toByteArray(),
        _characterSet == null ? StandardCharsets.UTF_8 : _characterSet.toCharset());
  }

  /**
   * Returns the media type.
   */
  public MediaType getMediaType() {
    return _mediaType;
  }

  /**
   * Returns the character set, or null.
   */
  public CharacterSet getCharacterSet() {
    return _characterSet;
  }

  /**
   * Sets the character set.
   */
  public void setCharacterSet(CharacterSet characterSet) {
    _characterSet = characterSet;
  }
}
