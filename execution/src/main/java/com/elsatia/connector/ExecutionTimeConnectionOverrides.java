package com.elsatia.connector;

/**
 * Connection settings overridden for one execution.
 */
public class ExecutionTimeConnectionOverrides {
}
