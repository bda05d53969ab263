package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.util.StringUtil;

import java.io.IOException;

/**
 * Reads deployment details of process components.
 */
public final class ProcessAttachmentManager {

  private ProcessAttachmentManager() {
  }

  /**
   * Returns the guid of the deployment of a component, read from its component file.
   *
   * @param deploymentComponentId the id of the deployed component
   * @param accountConfig the account
   * @return the deployment guid
   * @throws IOException if the component is not deployed, cannot be read or has no deployment guid
   */
  public static String getDeploymentGuid(String deploymentComponentId, AccountConfig accountConfig)
      throws IOException {
    String guid = ComponentFactory.loadComponentProperties(accountConfig, deploymentComponentId)
        .getProperty(ComponentFactory.KEY_DEPLOYMENT_GUID);
    if (StringUtil.isBlank(guid)) {
      throw new IOException("Component " + deploymentComponentId + " has no deployment guid");
    }
    return guid;
  }
}
