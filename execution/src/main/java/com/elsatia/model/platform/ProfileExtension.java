package com.elsatia.model.platform;

/**
 * An execution-time extension of a profile.
 */
public class ProfileExtension {
}
