package com.elsatia.container.config;

import com.elsatia.model.event.StatusEvent;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A status event whose data lives in named string fields (the form queued to the platform).
 */
public class StatusQueueEvent extends StatusEvent {
  private static final long serialVersionUID = 1L;

  private static final String STATUS_FIELD = "status";
  private static final String EXECUTION_ID_FIELD = "executionid";
  private static final String CONTAINER_NAME_FIELD = "containername";
  private static final String ERROR_FIELD = "error";

  private final Map<String, String> _fields = new LinkedHashMap<String, String>();

  /**
   * Creates an event of an account.
   *
   * @param accountConfig the account
   * @param category the category
   * @param level the severity
   * @param status the status text
   */
  public StatusQueueEvent(AccountConfig accountConfig, String category, StatusEvent.Level level, String status) {
    super(accountConfig.getAccountId(), category, level);
    setStatus(status);
  }

  /**
   * Creates a copy of an event.
   */
  public StatusQueueEvent(StatusQueueEvent other) {
    super(other);
    synchronized (other) {
      _fields.putAll(other._fields);
    }
  }

  /**
   * Sets a field; a null value removes it.
   */
  public synchronized void setField(String name, String value) {
    if (value == null) {
      _fields.remove(name);
    } else {
      _fields.put(name, value);
    }
  }

  /**
   * Returns a field, or null.
   */
  public synchronized String getField(String name) {
    return _fields.get(name);
  }

  /**
   * Sets a date field (stored as epoch millis); null removes it.
   */
  public void setDateField(String name, Date value) {
    setField(name, value == null ? null : String.valueOf(value.getTime()));
  }

  /**
   * Returns a date field, or the default when it is missing or invalid.
   */
  public Date getDateField(String name, Date defaultValue) {
    String value = getField(name);
    if (value != null) {
      try {
        return new Date(Long.parseLong(value));
      } catch (NumberFormatException e) {
        // fall through to the default
      }
    }
    return defaultValue;
  }

  /**
   * Sets an int field.
   */
  public void setIntField(String name, int value) {
    setField(name, String.valueOf(value));
  }

  /**
   * Returns an int field, or the default when it is missing or invalid.
   */
  public int getIntField(String name, int defaultValue) {
    String value = getField(name);
    if (value != null) {
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        // fall through to the default
      }
    }
    return defaultValue;
  }

  /**
   * Sets the execution the event is about.
   */
  public void setExecutionId(String executionId) {
    setField(EXECUTION_ID_FIELD, executionId);
  }

  /**
   * Sets the name of the container reporting the event.
   */
  public void setContainerName(String containerName) {
    setField(CONTAINER_NAME_FIELD, containerName);
  }

  /**
   * Returns the status text.
   */
  public String getStatus() {
    return getField(STATUS_FIELD);
  }

  /**
   * Sets the status text.
   */
  public void setStatus(String status) {
    setField(STATUS_FIELD, status);
  }

  /**
   * Sets the error message.
   */
  public void setError(String error) {
    setField(ERROR_FIELD, error);
  }

  @Override
  public String formatDefaultTitle() {
    return getCategory();
  }

  @Override
  public String formatDefaultMessage() {
    return getStatus();
  }

  @Override
  public String formatListMessage() {
    return formatDefaultMessage();
  }

  @Override
  public String toString() {
    return super.toString() + " status " + getStatus() + " execution " + getField(EXECUTION_ID_FIELD);
  }
}
