package com.elsatia.transform;

/**
 * The configuration of a map between two profiles.
 */
public class TransformConfiguration {
}
