package com.elsatia.model.connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Extra parameters sent with an OAuth 2.0 request.
 */
public class OAuth2RequestParameters {

  private List<KeyValuePair> _parameters;

  /**
   * Returns the live list of parameters, never null.
   */
  public List<KeyValuePair> getParameters() {
    if (_parameters == null) {
      _parameters = new ArrayList<>();
    }
    return _parameters;
  }

  /**
   * Adds the given parameters and returns this object.
   */
  public OAuth2RequestParameters withParameters(Collection<KeyValuePair> parameters) {
    if (parameters != null) {
      getParameters().addAll(parameters);
    }
    return this;
  }
}
