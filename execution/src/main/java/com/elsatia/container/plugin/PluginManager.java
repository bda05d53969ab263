package com.elsatia.container.plugin;

import com.elsatia.container.config.ContainerConfig;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds the plugins installed in a container.
 */
public class PluginManager {

  /**
   * The known plugins.
   */
  public enum Plugin {
    /** A Groovy scripting engine ({@link ScriptPluginService}). */
    SCRIPT_ENGINE_GROOVY,
    /** A JavaScript scripting engine ({@link ScriptPluginService}). */
    SCRIPT_ENGINE_JAVASCRIPT
  }

  /**
   * How a plugin is retrieved.
   */
  public enum RetrievalMode {
    /** Return the installed plugin, or null. */
    GET
  }

  /**
   * Finds the plugin manager of a container.
   */
  public static final class Lookup {
    private static final Map<ContainerConfig, PluginManager> INSTANCES =
        Collections.synchronizedMap(new WeakHashMap<ContainerConfig, PluginManager>());

    private Lookup() {
    }

    /**
     * Returns the plugin manager of the container.
     */
    public static PluginManager getInstance(ContainerConfig config) {
      return INSTANCES.computeIfAbsent(config, c -> new PluginManager());
    }
  }

  private final Map<Plugin, Object> _plugins = Collections.synchronizedMap(new EnumMap<Plugin, Object>(Plugin.class));

  private PluginManager() {
  }

  /**
   * Returns the installed plugin, or null when it is not installed.
   */
  public Object getPlugin(Plugin plugin, RetrievalMode mode) {
    return _plugins.get(plugin);
  }
}
