package com.elsatia.model.customlibrary;

/**
 * What a deployed custom library is for.
 */
public enum LibraryDeploymentType {
  /** Libraries available to connectors and the general class path. */
  GENERAL,
  /** Libraries available to scripts. */
  SCRIPTING
}
