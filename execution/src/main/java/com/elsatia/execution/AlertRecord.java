package com.elsatia.execution;

import java.util.Date;
import java.util.logging.Level;

/**
 * An alert raised by an execution, handed to an {@link AlertHandler}.
 */
public class AlertRecord {
  private String _processId;
  private String _processName;
  private String _containerId;
  private String _containerName;
  private String _executionId;
  private String _accountId;
  private Level _severity;
  private String _message;
  private Throwable _error;
  private Date _timestamp;

  /** Creates an empty alert. */
  public AlertRecord() {
  }

  /** Sets the process id. */
  public void setProcessId(String processId) {
    _processId = processId;
  }

  /** Sets the process name. */
  public void setProcessName(String processName) {
    _processName = processName;
  }

  /** Sets the container id. */
  public void setContainerId(String containerId) {
    _containerId = containerId;
  }

  /** Sets the container name. */
  public void setContainerName(String containerName) {
    _containerName = containerName;
  }

  /** Returns the (tracked) execution id. */
  public String getExecutionId() {
    return _executionId;
  }

  /** Sets the (tracked) execution id. */
  public void setExecutionId(String executionId) {
    _executionId = executionId;
  }

  /** Sets the account id. */
  public void setAccountId(String accountId) {
    _accountId = accountId;
  }

  /** Returns the severity (the log level of the record the alert was built from). */
  public Level getSeverity() {
    return _severity;
  }

  /** Sets the severity. */
  public void setSeverity(Level severity) {
    _severity = severity;
  }

  /** Returns the message. */
  public String getMessage() {
    return _message;
  }

  /** Sets the message. */
  public void setMessage(String message) {
    _message = message;
  }

  /** Returns the error, often null. */
  public Throwable getError() {
    return _error;
  }

  /** Sets the error. */
  public void setError(Throwable error) {
    _error = error;
  }

  /** Returns the time of the alert. */
  public Date getTimestamp() {
    return _timestamp;
  }

  /** Sets the time of the alert. */
  public void setTimestamp(Date timestamp) {
    _timestamp = timestamp;
  }
}
