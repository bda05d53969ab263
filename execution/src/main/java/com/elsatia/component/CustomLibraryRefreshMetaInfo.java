package com.elsatia.component;

import com.elsatia.model.customlibrary.LibraryDeploymentType;

/**
 * Describes a refresh of the custom libraries of an account.
 */
public class CustomLibraryRefreshMetaInfo {

  private final LibraryDeploymentType _deploymentType;

  /**
   * @param deploymentType the kind of libraries refreshed
   */
  public CustomLibraryRefreshMetaInfo(LibraryDeploymentType deploymentType) {
    _deploymentType = deploymentType;
  }

  /**
   * @return the kind of libraries refreshed
   */
  public LibraryDeploymentType getDeploymentType() {
    return _deploymentType;
  }
}
