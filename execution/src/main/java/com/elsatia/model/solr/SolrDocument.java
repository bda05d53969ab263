package com.elsatia.model.solr;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A document of the search index: named field values.
 */
public class SolrDocument implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Map<String, Object> _fields = new LinkedHashMap<String, Object>();

  /**
   * Returns the value of a field, or null.
   */
  public Object getFieldValue(String name) {
    return _fields.get(name);
  }

  /**
   * Returns the names of the fields.
   */
  public Collection<String> getFieldNames() {
    return Collections.unmodifiableCollection(_fields.keySet());
  }
}
