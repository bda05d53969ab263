package com.elsatia.model.platform;

import java.io.Serializable;

/**
 * The documents selected for rerunning an execution; it travels as the start data of an execution.
 */
public class RerunDocuments implements Serializable {

  private static final long serialVersionUID = 1L;
}
