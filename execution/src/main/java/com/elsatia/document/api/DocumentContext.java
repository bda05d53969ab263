package com.elsatia.document.api;

import java.util.logging.Logger;

/**
 * The context documents are processed in.
 */
public interface DocumentContext {

  /**
   * @return the logger of the process, or null
   */
  Logger getBaseLogger();
}
