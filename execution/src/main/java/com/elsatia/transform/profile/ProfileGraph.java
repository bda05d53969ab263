package com.elsatia.transform.profile;

/**
 * The element graph of a profile.
 */
public class ProfileGraph {
}
