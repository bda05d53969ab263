package com.elsatia.restlet.jaxb;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBException;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.resource.Representation;

/**
 * A JAXB bean represented as XML (UTF-8).
 */
public class JAXBRepresentation extends Representation {

  private final Object _bean;

  /**
   * Creates the representation of the bean.
   *
   * @throws JAXBException when the bean's class is not a JAXB class
   */
  public JAXBRepresentation(Object bean) throws JAXBException {
    super(MediaType.APPLICATION_XML);
    JAXBUtil.getContext(bean.getClass());
    _bean = bean;
    setCharacterSet(CharacterSet.UTF_8);
  }

  @Override
  public void write(OutputStream out) throws IOException {
    try {
      JAXBUtil.marshal(_bean, out);
    } catch (JAXBException e) {
      throw new IOException("Unable to write " + _bean.getClass().getName() + " as XML", e);
    }
  }
}
