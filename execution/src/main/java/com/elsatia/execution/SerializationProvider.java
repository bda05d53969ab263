/*
 * Declares one accessor through which an implementing class exposes its SerializationRegistry.
 */
package com.elsatia.execution;

public interface SerializationProvider {

	SerializationRegistry getSerializationRegistry();
	
}
