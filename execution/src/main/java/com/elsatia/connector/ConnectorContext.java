package com.elsatia.connector;

import com.elsatia.container.config.AccountConfig;

/**
 * The account and deployment directory a connector runs in.
 */
public class ConnectorContext {

  private final AccountConfig _accountConfig;
  private final String _directory;

  /**
   * @param accountConfig the account
   * @param directory the deployment directory of the connector
   */
  public ConnectorContext(AccountConfig accountConfig, String directory) {
    _accountConfig = accountConfig;
    _directory = directory;
  }

  /**
   * @return the account
   */
  public AccountConfig getAccountConfig() {
    return _accountConfig;
  }

  /**
   * @return the deployment directory of the connector
   */
  public String getDirectory() {
    return _directory;
  }
}
