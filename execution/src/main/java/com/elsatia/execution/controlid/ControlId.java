package com.elsatia.execution.controlid;

import java.io.Closeable;
import java.io.IOException;

/**
 * This Class defines a control id instance.
 */
public interface ControlId extends Closeable {

    /**
     * Added key to control ID if not present
     *
     * @param value the string to add to control ID
     * @return True if value does not exist
     */
    boolean addValueIfNotPresent(String value) throws IOException;

    /**
     * Remove key from control ID.
     *
     * @param value the string to remove to control ID
     * @return True if value exists
     */
    boolean removeValue(String value) throws IOException;

    /**
     * Does key exist in present
     *
     * @param value the string to check to control ID
     * @return True if value exists
     */
    boolean containsValue(String value) throws IOException;

    /**
     * Sets windows size
     *
     * @param windowSize to set cache, negative will disable
     * @return True if window size is changed
     */
    boolean setWindowSizeIfChanged(int windowSize) throws IOException;

    /**
     * Get number of control ID records
     *
     * @return the number of records
     */
    long getCount() throws IOException;

    /**
     * Return name of control ID
     *
     * @return name
     */
    String getName();

    /**
     * Reset the control ID by removing old records and up to new window size
     *
     * @param time records created before it are removed; zero or negative removes all
     */
    void reset(long time) throws IOException;

    /**
     * Clear control ID to empty
     */
    void clear() throws IOException;
}
