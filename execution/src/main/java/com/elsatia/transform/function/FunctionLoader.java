package com.elsatia.transform.function;

/**
 * Loads the functions a map executes.
 */
public interface FunctionLoader {
}
