/*
 * Supplies per-execution dynamic values: the current time, a random long from a shared
 * SecureRandom passed through Math.abs and written as decimal text, and named counters. Counters
 * come from a counter service that is looked up lazily for the account of the execution that is
 * current when the first counter is requested.
 */
package com.elsatia.execution;

import com.elsatia.util.Counter;
import com.elsatia.util.Counters;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

/**
 * Default implementation for generating dynamic data for an execution
 *  
 */
public class ExecutionDynamicDataSourceImpl implements ExecutionDynamicDataSource {

    private static final Random RANDOM = new SecureRandom();
    
    private Counters _counterService = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getCurrentDate() {
        return new Date();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUniqueValue() {
        return String.valueOf(Math.abs(RANDOM.nextLong()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Counter getCounter(String counterName, int batchSize) throws IOException {
        // The service is resolved on first use and then cached, so later calls on this instance
        // reuse the account seen on that first call.
        if (_counterService == null) {
            _counterService = CounterService.getInstance(ExecutionManager.getCurrent().getAccountConfig());
        }
        return _counterService.getCounter(counterName, batchSize);
    }
}
