package com.elsatia.track;

import com.elsatia.execution.AlertCategory;
import com.elsatia.model.solr.SolrDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A tracked record (such as an execution record): named string fields with typed accessors, an id made of
 * account, record type, container and record id, and an alert category. The whole state round-trips
 * through {@link #getAsProperties()}.
 */
public class TrackDocument implements Serializable {
  private static final long serialVersionUID = 1L;

  /** The prefix of the property keys of the non-field state. */
  private static final String META_PREFIX = "track.";
  private static final String ACCOUNT_ID_KEY = META_PREFIX + "accountid";
  private static final String RECORD_TYPE_KEY = META_PREFIX + "recordtype";
  private static final String CONTAINER_ID_KEY = META_PREFIX + "containerid";
  private static final String ID_KEY = META_PREFIX + "id";
  private static final String EFFECTIVE_CONTAINER_KEY = META_PREFIX + "effectivecontainer";
  private static final String RECORDED_DATE_KEY = META_PREFIX + "recordeddate";
  private static final String ALERT_CATEGORY_KEY = META_PREFIX + "alertcategory";

  private static final AtomicLong LAST_ID_STAMP = new AtomicLong();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String RANDOM_SUFFIX = String.format("%06x", RANDOM.nextInt(1 << 24));

  private final Map<String, String> _fields = new ConcurrentHashMap<String, String>();
  private volatile String _accountId;
  private volatile String _recordType;
  private volatile String _containerId;
  private volatile String _id;
  private volatile String _effectiveContainer;
  private volatile Date _recordedDate;
  private volatile AlertCategory _alertCategory;

  /**
   * Creates an empty document.
   */
  public TrackDocument() {
  }

  /**
   * Rebuilds a document from a stored search document (keys as in {@link #getAsProperties()}).
   */
  public TrackDocument(SolrDocument document) {
    Properties props = new Properties();
    for (String name : document.getFieldNames()) {
      Object value = document.getFieldValue(name);
      if (value instanceof Date) {
        value = ((Date) value).getTime();
      }
      if (value != null) {
        props.setProperty(name, String.valueOf(value));
      }
    }
    load(props);
  }

  /**
   * Rebuilds a document from {@link #getAsProperties()}.
   */
  public TrackDocument(Properties props) {
    load(props);
  }

  private void load(Properties props) {
    for (String key : props.stringPropertyNames()) {
      String value = props.getProperty(key);
      if (!key.startsWith(META_PREFIX)) {
        _fields.put(key, value);
      }
    }
    _accountId = props.getProperty(ACCOUNT_ID_KEY);
    _recordType = props.getProperty(RECORD_TYPE_KEY);
    _containerId = props.getProperty(CONTAINER_ID_KEY);
    _id = props.getProperty(ID_KEY);
    _effectiveContainer = props.getProperty(EFFECTIVE_CONTAINER_KEY);
    String recorded = props.getProperty(RECORDED_DATE_KEY);
    _recordedDate = recorded != null ? new Date(Long.parseLong(recorded)) : null;
    String category = props.getProperty(ALERT_CATEGORY_KEY);
    _alertCategory = category != null ? AlertCategory.valueOf(category) : null;
  }

  /**
   * Returns all state: the fields under their names, the rest under {@code track.*} keys.
   */
  public Properties getAsProperties() {
    Properties props = new Properties();
    props.putAll(_fields);
    putIfNotNull(props, ACCOUNT_ID_KEY, _accountId);
    putIfNotNull(props, RECORD_TYPE_KEY, _recordType);
    putIfNotNull(props, CONTAINER_ID_KEY, _containerId);
    putIfNotNull(props, ID_KEY, _id);
    putIfNotNull(props, EFFECTIVE_CONTAINER_KEY, _effectiveContainer);
    Date recorded = _recordedDate;
    putIfNotNull(props, RECORDED_DATE_KEY, recorded != null ? String.valueOf(recorded.getTime()) : null);
    AlertCategory category = _alertCategory;
    putIfNotNull(props, ALERT_CATEGORY_KEY, category != null ? category.name() : null);
    return props;
  }

  private static void putIfNotNull(Properties props, String key, String value) {
    if (value != null) {
      props.setProperty(key, value);
    }
  }

  /**
   * Creates a new unique id for a record type: {@code <recordType>-<hex time stamp><hex random>}. Ids of
   * one process sort by creation time; the characters after the '-' are hex digits.
   */
  public static String createId(String recordType) {
    long stamp = LAST_ID_STAMP.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() << 12));
    return recordType + "-" + String.format("%014x", stamp) + RANDOM_SUFFIX;
  }

  // ---- identity

  /**
   * Sets the id parts.
   */
  public void setId(String accountId, String recordType, String containerIdentifier, String id) {
    _accountId = accountId;
    _recordType = recordType;
    _containerId = containerIdentifier;
    _id = id;
  }

  /**
   * Returns the record id (the last argument of {@link #setId}).
   */
  public String getId() {
    return _id;
  }

  /**
   * Sets the container that effectively produced the record.
   */
  public void setEffectiveContainer(String effectiveContainer) {
    _effectiveContainer = effectiveContainer;
  }

  /**
   * Sets when the record was recorded.
   */
  public void setRecordedDate(Date recordedDate) {
    _recordedDate = recordedDate != null ? new Date(recordedDate.getTime()) : null;
  }

  /**
   * Sets the alert category.
   */
  public void setAlertCategory(AlertCategory alertCategory) {
    _alertCategory = alertCategory;
  }

  // ---- fields

  /**
   * Sets a field; a null value removes it.
   */
  public void setField(String name, String value) {
    if (value == null) {
      _fields.remove(name);
    } else {
      _fields.put(name, value);
    }
  }

  /**
   * Returns a field, or null.
   */
  public String getField(String name) {
    return _fields.get(name);
  }

  /**
   * Removes a field.
   */
  public void removeField(String name) {
    _fields.remove(name);
  }

  /**
   * Sets an int field.
   */
  public void setIntField(String name, int value) {
    _fields.put(name, String.valueOf(value));
  }

  /**
   * Returns an int field, or the default when it is missing or invalid.
   */
  public int getIntField(String name, int defaultValue) {
    Integer value = parseInt(_fields.get(name));
    return value != null ? value : defaultValue;
  }

  /**
   * Adds to an int field (missing counts as 0) and returns the new value; thread-safe.
   */
  public int addAndGetIntField(String name, int delta) {
    String result = _fields.compute(name, (k, v) -> {
      Integer old = parseInt(v);
      return String.valueOf((old != null ? old : 0) + delta);
    });
    return Integer.parseInt(result);
  }

  /**
   * Sets a long field.
   */
  public void setLongField(String name, long value) {
    _fields.put(name, String.valueOf(value));
  }

  /**
   * Returns a long field, or null when it is missing or invalid.
   */
  public Long getLongField(String name) {
    return parseLong(_fields.get(name));
  }

  /**
   * Returns a long field, or the default when it is missing or invalid.
   */
  public long getLongField(String name, long defaultValue) {
    Long value = parseLong(_fields.get(name));
    return value != null ? value : defaultValue;
  }

  /**
   * Adds to a long field (missing counts as 0) and returns the new value; thread-safe.
   */
  public long addAndGetLongField(String name, long delta) {
    String result = _fields.compute(name, (k, v) -> {
      Long old = parseLong(v);
      return String.valueOf((old != null ? old : 0L) + delta);
    });
    return Long.parseLong(result);
  }

  /**
   * Sets a date field (stored as epoch millis).
   */
  public void setDateField(String name, long millis) {
    _fields.put(name, String.valueOf(millis));
  }

  /**
   * Returns a date field, or the default when it is missing or invalid.
   */
  public Date getDateField(String name, Date defaultValue) {
    Long value = parseLong(_fields.get(name));
    return value != null ? new Date(value) : defaultValue;
  }

  /**
   * Returns an enum field, or null when it is missing or not a constant of the type.
   */
  public <E extends Enum<E>> E getEnumField(String name, Class<E> type) {
    return getEnumField(name, type, null);
  }

  /**
   * Returns an enum field, or the default when it is missing or not a constant of the type.
   */
  public <E extends Enum<E>> E getEnumField(String name, Class<E> type, E defaultValue) {
    String value = _fields.get(name);
    if (value != null) {
      try {
        return Enum.valueOf(type, value);
      } catch (IllegalArgumentException e) {
        // fall through to the default
      }
    }
    return defaultValue;
  }

  /**
   * Sets an enum field (stores its name); null removes it.
   */
  public void setEnumField(String name, Enum<?> value) {
    setField(name, value != null ? value.name() : null);
  }

  /**
   * Returns a field stored with {@link #setCompressedField}, or null.
   */
  public String getCompressedField(String name) {
    String value = _fields.get(name);
    if (value == null) {
      return null;
    }
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException("Invalid compressed field " + name, e);
    }
  }

  /**
   * Sets a field stored compressed (gzip, then Base64); null removes it.
   */
  public void setCompressedField(String name, String value) {
    if (value == null) {
      _fields.remove(name);
      return;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (OutputStream out = new GZIPOutputStream(bytes)) {
      out.write(value.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    _fields.put(name, Base64.getEncoder().encodeToString(bytes.toByteArray()));
  }

  private static Integer parseInt(String value) {
    if (value == null) {
      return null;
    }
    try {
      return Integer.valueOf(value.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static Long parseLong(String value) {
    if (value == null) {
      return null;
    }
    try {
      return Long.valueOf(value.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + _recordType + " " + _id + "]";
  }
}
