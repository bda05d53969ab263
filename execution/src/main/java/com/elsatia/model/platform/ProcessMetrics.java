package com.elsatia.model.platform;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The metrics of a process execution, stored as XML next to the execution history.
 */
@XmlRootElement(name = "processMetrics")
public class ProcessMetrics {

  /**
   * Creates empty metrics.
   */
  public ProcessMetrics() {
  }
}
