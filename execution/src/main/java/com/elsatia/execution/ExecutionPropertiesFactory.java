/*
 * Reads and writes one properties file per id in the account's execution directory, keeping a
 * small cache of FileProperties objects keyed by id. Every public accessor is synchronized on the
 * factory. Each one fetches or creates the cached FileProperties, then calls loadProperties, which
 * reloads from disk before any write and otherwise only when the file reports it needs a reload.
 * Each accessor releases through unlockProperties in a finally block. Writes go through
 * storeAtomic, and I/O failures surface as ExecutionException. The lock hooks are no-ops here for
 * subclasses to fill in, and instances come from the account's service registry through
 * getInstance.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.FileProperties;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.SimpleCache;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class ExecutionPropertiesFactory implements Service
{
    public static final String SERVICE_NAME = "ExecutionPropertiesFactory";
    /**
     * The registry calls create with its context, which is cast to AccountConfig, so lookups must
     * pass an AccountConfig as the context.
     */
    public static final ServiceRegistry.Factory DEFAULT_REGISTRY_FACTORY = new ServiceRegistry.Factory()
    {
        @Override
        public String getServiceName()
        {
            return SERVICE_NAME;
        }

        @Override
        public Service create(Object context)
        {
            return new ExecutionPropertiesFactory((AccountConfig)context);
        }
    };
    /**
     * Keeps an existing value: with old "a" and new "b" it returns "a", so setProperty sees no
     * change and writes nothing; with old null it returns "b", which is stored.
     */
    public static final Updater UPDATE_IF_ABSENT = new Updater()
    {
        @Override
        public String getValue(String oldValue, String newValue)
        {
            return (oldValue == null) ? newValue : oldValue;
        }
    };

    private static final String PROPERTIES_EXTENSION = ".properties";
    private static final int MAX_CACHE_SIZE = 10;

    /**
     * Bounded at MAX_CACHE_SIZE entries by SimpleCache; an id not found here gets a fresh
     * FileProperties in getProperties.
     */
    private final Map<String,FileProperties> _propertiesMap = new SimpleCache<String,FileProperties>(MAX_CACHE_SIZE);
    private final AccountConfig _accountConfig;

    protected ExecutionPropertiesFactory(AccountConfig accountConfig)
    {
        _accountConfig = accountConfig;
    }

    public static ExecutionPropertiesFactory getInstance(AccountConfig accountConfig)
    {
        return (ExecutionPropertiesFactory)accountConfig.getService(DEFAULT_REGISTRY_FACTORY);
    }

    @Override
    public String getName()
    {
        return SERVICE_NAME;
    }

    @Override
    public void stop()
    {
    }

    public synchronized String getProperty(String id, String property)
    {
        FileProperties props = getProperties(id);
        // Reads pass forUpdate false, so the file is reloaded only when needsReload says so, and
        // the returned lock can be null.
        Object lock = loadProperties(props, id, false);

        try
        {
            return props.getProperty(property);
        }
        finally
        {
            unlockProperties(props, id, lock);
        }
    }

    public synchronized Properties getAllProperties(String id)
    {
        FileProperties props = getProperties(id);
        Object lock = loadProperties(props, id, false);

        try
        {
            // Returns the result of PropertyUtil.copy rather than the cached FileProperties object
            // itself.
            return PropertyUtil.copy(props);
        } finally {
            unlockProperties(props, id, lock);
        }
    }

    public synchronized void setProperty(String id, String property, String value)
    {
        // No forced sync and no Updater, so the new value replaces any old one.
        setProperty(id, property, value, false, null);
    }

    public synchronized void setProperty(String id, String property, String value, boolean doSync, Updater updater)
    {
        FileProperties props = getProperties(id);
        // Writes always reload first, so the old value compared below reflects the file on disk
        // rather than a stale cached copy.
        Object lock = loadProperties(props, id, true);

        try
        {
            String oldValue = props.getProperty(property);

            if (updater != null)
                value = updater.getValue(oldValue, value);

            // A null result, for example an Updater returning null, leaves the property untouched;
            // an unchanged value skips the disk write entirely.
            if (value != null && !value.equals(oldValue))
            {
                props.setProperty(property, value);
                writeProcessProperties(props, id, null, doSync);
            }
        }
        finally
        {
            unlockProperties(props, id, lock);
        }
    }

    public synchronized void setAllProperties(String id, Properties inProps, String comment)
    {
        FileProperties properties = getProperties(id);
        Object lock = loadProperties(properties, id, true);

        try
        {
            // Clearing before putAll drops keys that are absent from inProps, so the file ends up
            // matching inProps exactly; this write always syncs.
            properties.clear();
            properties.putAll(inProps);

            writeProcessProperties(properties, id, comment, true);
        }
        finally
        {
            unlockProperties(properties, id, lock);
        }
    }

    private void writeProcessProperties(FileProperties properties, String id, String comment, boolean sync)
    {
        try
        {
            properties.storeAtomic(comment, sync);
        } catch (IOException e) {
            throw new ExecutionException("Error creating process properties file for " + _accountConfig + " id: " + id + ".", e);
        }
    }

    /**
     * The returned lock must be handed to unlockProperties by the caller. If reload fails, the
     * lock is released here, because the exception is thrown before the caller's try block begins.
     */
    private Object loadProperties(FileProperties props, String id, boolean forUpdate)
    {
        Object lock = null;

        if (forUpdate || props.needsReload())
        {
            lock = lockProperties(props, id, forUpdate);

            boolean loaded = false;

            try
            {
                props.reload();
                loaded = true;
            }
            catch (Exception e)
            {
                throw new ExecutionException("Error while loading execution properties file for " + _accountConfig + " id:" + id + ".", e);
            } finally {
                if (!loaded)
                {
                    unlockProperties(props, id, lock);
                }
            }
        }

        return lock;
    }

    /**
     * Not synchronized itself; it relies on every caller being a synchronized method of this
     * factory.
     */
    private FileProperties getProperties(String id)
    {
        FileProperties props = _propertiesMap.get(id);
        if (props == null)
        {
            props = new FileProperties(getPropertiesFile(id));
            _propertiesMap.put(id,props);
        }
        return props;
    }

    /**
     * Hook that returns null by default; whatever it returns is passed back unchanged to
     * unlockProperties.
     */
    protected Object lockProperties(FileProperties props, String id, boolean forUpdate)
    {
        return null;
    }

    protected void unlockProperties(FileProperties props, String id, Object lock)
    {
    }

    private File getPropertiesFile(String id)
    {
        return new File(_accountConfig.getExecutionDirectory(), id + PROPERTIES_EXTENSION);
    }

    /**
     * Lets setProperty derive the stored value from the current and proposed values, as
     * UPDATE_IF_ABSENT does.
     */
    public static interface Updater
    {
        String getValue(String oldValue, String newValue);
    }
}
