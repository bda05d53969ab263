package com.elsatia.component;

import com.elsatia.model.platform.Component;

/**
 * The top-level component of an execution, with the guid of the deployment it belongs to.
 */
public class PrimaryComponent extends Component {

  private final String _deploymentGuid;

  /**
   * Creates a primary component.
   *
   * @param id the component id
   * @param type the component type
   * @param xmlData the model of the component, may be null
   * @param deploymentGuid the deployment guid, may be null
   */
  public PrimaryComponent(String id, String type, Object xmlData, String deploymentGuid) {
    super(id, type, xmlData);
    _deploymentGuid = deploymentGuid;
  }

  /**
   * @return the guid of the deployment, or null when the component file has none
   */
  public String getDeploymentGuid() {
    return _deploymentGuid;
  }
}
