package com.elsatia.model.platform;

/**
 * The kind of profile an override extension applies to.
 */
public class OverrideProfileType {
}
