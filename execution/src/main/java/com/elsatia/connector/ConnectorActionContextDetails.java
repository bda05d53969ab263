package com.elsatia.connector;

/**
 * The connector operation that started a listener execution.
 */
public class ConnectorActionContextDetails {

  private final String _actionId;
  private final String _operationName;
  private final String _settingsId;
  private final String _actionType;
  private final String _connectorName;
  private final String _connectorType;

  /**
   * Creates the details.
   *
   * @param actionId the id of the operation component
   * @param operationName the name of the operation
   * @param settingsId the id of the connection settings component
   * @param actionType the action type, for example "Listen"
   * @param connectorName the name of the connector
   * @param connectorType the type of the connector
   */
  public ConnectorActionContextDetails(String actionId, String operationName, String settingsId, String actionType,
                                       String connectorName, String connectorType) {
    _actionId = actionId;
    _operationName = operationName;
    _settingsId = settingsId;
    _actionType = actionType;
    _connectorName = connectorName;
    _connectorType = connectorType;
  }

  /**
   * @return the id of the operation component
   */
  public String getActionId() {
    return _actionId;
  }

  /**
   * @return the name of the operation
   */
  public String getOperationName() {
    return _operationName;
  }

  /**
   * @return the id of the connection settings component
   */
  public String getSettingsId() {
    return _settingsId;
  }

  /**
   * @return the action type
   */
  public String getActionType() {
    return _actionType;
  }

  /**
   * @return the name of the connector
   */
  public String getConnectorName() {
    return _connectorName;
  }

  /**
   * @return the type of the connector
   */
  public String getConnectorType() {
    return _connectorType;
  }
}
