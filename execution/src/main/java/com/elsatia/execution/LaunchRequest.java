package com.elsatia.execution;

import java.io.Serializable;

/**
 * A description of a launch request managed internally within the execution framework.
 */
public final class LaunchRequest implements Serializable {
  /**
   * Changing this value makes launch requests serialized under the old value fail to deserialize.
   */
  private static final long serialVersionUID = 20131210L;
  
  /**
   * The configuration is serialized along with the request, and its transient caches are rebuilt
   * after deserialization.
   */
  private final ExecutionTaskConfig _task;
  private final String _token;

  /**
   * Creates a new launch request.
   *
   * @param task
   *        the execution task configuration for the initiated launch
   * @param token
   *        the launch token
   */
  public LaunchRequest(ExecutionTaskConfig task, String token) {
    _task = task;
    _token = token;
  }
  
  /**
   * Returns the execution task configuration for the initiated launch.
   *
   * @return the execution task configuration
   */
  public ExecutionTaskConfig getTask() {
    return _task;
  }
  
  /**
   * Returns the launch token.
   *
   * @return the launch token
   */
  public String getToken() {
    return _token;
  }  
}
