/*
 * Exposes per-account Counters as a registry Service. getInstance passes a factory to the account
 * config's getService. The factory's create casts its context to AccountConfig and builds the
 * service over that account's counters directory, rethrowing FileNotFoundException as
 * IllegalStateException. stop does nothing.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.util.Counters;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;

import java.io.FileNotFoundException;

public final class CounterService extends Counters implements Service {
    public static final String SERVICE_NAME = "CounterService";
    
    private static final ServiceRegistry.Factory REGISTRY_FACTORY = new ServiceRegistry.Factory() {
        public String getServiceName() {
            return SERVICE_NAME;
        }
        public Service create(Object context) {
            try {
                return new CounterService((AccountConfig)context);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("Could not setup account counters for " + context, e);
            }
        }
    };
    
    private CounterService(AccountConfig accountConfig) throws FileNotFoundException {
        super(accountConfig.getCountersDirectory());
    }
    
    public String getName() {
        return SERVICE_NAME;
    }

    public void stop() {
        // nothing to do here
    }
    
    public static Counters getInstance(AccountConfig accountConfig) {
        return (Counters)accountConfig.getService(REGISTRY_FACTORY);
    }
}
