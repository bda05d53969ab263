package com.elsatia.restlet.jaxb;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

/**
 * Marshals JAXB beans to XML and back. One context per bean class is created and kept.
 */
public final class JAXBUtil {

  private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

  private JAXBUtil() {
  }

  /**
   * Returns the (cached) context of the given bean class.
   */
  static JAXBContext getContext(Class<?> type) throws JAXBException {
    JAXBContext context = CONTEXTS.get(type);
    if (context == null) {
      context = JAXBContext.newInstance(type);
      CONTEXTS.put(type, context);
    }
    return context;
  }

  /**
   * Reads an instance of the given class from the XML in the stream, which is left open.
   */
  public static <T> T unmarshalTarget(Class<T> type, InputStream in) throws JAXBException {
    return getContext(type).createUnmarshaller().unmarshal(new StreamSource(in), type).getValue();
  }

  /**
   * Writes the bean as XML (UTF-8) to the stream, which is left open.
   */
  public static void marshal(Object bean, OutputStream out) throws JAXBException {
    getContext(bean.getClass()).createMarshaller().marshal(bean, out);
  }
}
