package com.elsatia.execution;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores component properties on the execution task under keys built from the component id plus
 * the property key. Defined defaults are loaded on first access per component. Both sets are plain
 * HashSets with no locking.
 */
public class ComponentPropertyStore {
    private final ExecutionTask _execTask;
    
    /**
     * This class represents a configuration of a DPP when its component loads
     */
    public static final class DPPConfig {
        /**
         * If the property should persist
         */
        protected final boolean _persist;
    
        /**
         * The value of the DPP when its component loads
         */
        protected final String _value;

        /**
         * The key for the DPP on that connector.
         */
        protected final String _propertyKey;

        public DPPConfig(String propertyKey, String value, boolean persist) {
            this._propertyKey = propertyKey;
            this._value = value;
            this._persist = persist;
        }
    }

    /** Every property key that has been flagged as persistent */
    private final Set<String> _persistentKeys = new HashSet<>();
    
    /** Each component ID that we reported about and loaded the config for */
    private final Set<String> _registeredComponents = new HashSet<>();
    
    public ComponentPropertyStore(ExecutionTask execTask) {
        _execTask = execTask;
    }

    private void registerComponent(String componentId) {
        if (!_registeredComponents.contains(componentId)) {
            // We have not seen this component before so get it's config, register it, and set the default state
            List<DPPConfig> configData = _execTask.getCallable().loadDefinedPropertyComponent(componentId);
            for (DPPConfig configObject : configData) {
                String keyName = buildPropertyName(componentId, configObject._propertyKey);
                // Values already present on the task are kept, not overwritten by the default.
                _execTask.setPropertyIfAbsent(keyName, configObject._value,
                                              configObject._persist);
                if (configObject._persist) {
                    _persistentKeys.add(keyName);
                }
            }
            // It is stored so it is now registered
            _registeredComponents.add(componentId);
        }
    }

    public void setProperty(String componentId, String propertyKey, String value) {
        String keyName = testAndBuildPropertyName(componentId, propertyKey);
        _execTask.setProperty(keyName, value, isPersistent(keyName));
    }
    
    public String getProperty(String componentId, String propertyKey) {
        return _execTask.getProperty(testAndBuildPropertyName(componentId, propertyKey));
    }
    
    private String testAndBuildPropertyName(String componentId, String propertyKey) {
        if (propertyKey == null) {
            throw new IllegalArgumentException("propertyKey is null");
        }
        // Registration comes first so defaults and persistence flags are in place before the first
        // get or set.
        registerComponent(componentId);
        return buildPropertyName(componentId, propertyKey);
    }

    private boolean isPersistent(String keyName) {
        return _persistentKeys.contains(keyName);
    }
    
    private static String buildPropertyName(String componentId, String propertyKey) {
        // No separator is used: component "ab" with key "c" and component "a" with key "bc" both
        // give "abc".
        return componentId + propertyKey;
    }
}
