package com.elsatia.execution;

import com.elsatia.util.Counter;

import java.io.IOException;
import java.util.Date;

/**
 * Provides dynamic data for an execution.
 */
public interface ExecutionDynamicDataSource {
    
    /**
     * Returns a date based on current time for the execution
     */
    public Date getCurrentDate();
    
    /**
     * Returns a unique value for the execution
     * @return string
     */
    public String getUniqueValue();
    
    /**
     * Returns a counter with a given name which can allocate up to a given number
     * of incremental values.
     * @param counterName the name of the counter.
     * @param batchSize the number of values to allocate at once.
     * @return the counter.
     * @throws IOException in case of an error reading or writing the counter.
     */
    public Counter getCounter(String counterName, int batchSize) throws IOException;
}
