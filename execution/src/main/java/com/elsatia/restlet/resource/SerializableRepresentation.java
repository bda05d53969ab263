package com.elsatia.restlet.resource;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.resource.Representation;

/**
 * An object represented with Java serialization ({@code application/x-java-serialized-object}).
 */
public class SerializableRepresentation extends Representation {

  private final Object _object;

  /**
   * Creates the representation of the object.
   */
  public SerializableRepresentation(Object obj) {
    super(MediaType.APPLICATION_JAVA_OBJECT);
    _object = obj;
  }

  /**
   * Returns the stream the object is written with; subclasses may use a customized stream.
   */
  protected ObjectOutputStream createObjectOutputStream(OutputStream out) throws IOException {
    return new ObjectOutputStream(out);
  }

  @Override
  public void write(OutputStream out) throws IOException {
    ObjectOutputStream oos = createObjectOutputStream(out);
    oos.writeObject(_object);
    oos.flush();
  }
}
