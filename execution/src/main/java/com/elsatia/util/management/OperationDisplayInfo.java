package com.elsatia.util.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A description of a management operation, for display.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OperationDisplayInfo {
  /** The description. */
  String value();

  /** The impact: MBeanOperationInfo.INFO, ACTION or ACTION_INFO. */
  int impact();
}
