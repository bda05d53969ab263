package com.elsatia.container.plugin;

import javax.script.ScriptEngine;

/**
 * A plugin that supplies a JSR-223 scripting engine.
 */
public interface ScriptPluginService {

  /**
   * Returns the class loader of the plugin; script jars are layered over it.
   */
  ClassLoader getClassLoader();

  /**
   * Returns a new scripting engine.
   */
  ScriptEngine getScriptEngine();
}
