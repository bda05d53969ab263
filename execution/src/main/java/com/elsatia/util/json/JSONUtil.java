package com.elsatia.util.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

/**
 * JSON helpers based on Jackson.
 */
public final class JSONUtil {
  /** A shared, default-configured mapper (thread-safe once configured). */
  public static final ObjectMapper JSON_PARSER = new ObjectMapper();

  private JSONUtil() {
  }

  /**
   * Returns the fields of an object node for use in a for-each loop; other nodes have none.
   */
  public static Iterable<Map.Entry<String, JsonNode>> fieldsIterable(final JsonNode objectNode) {
    return new Iterable<Map.Entry<String, JsonNode>>() {
      @Override
      public Iterator<Map.Entry<String, JsonNode>> iterator() {
        return objectNode.fields();
      }
    };
  }
}
