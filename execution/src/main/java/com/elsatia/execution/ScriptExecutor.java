package com.elsatia.execution;

import java.security.AccessControlContext;

import javax.script.ScriptEngine;

/**
 * Runs either script text or a named class, as decided by isScript. Every executor shares the
 * access restrictions in SCRIPT_DOMAINS, and reset clears the script that execute would run.
 */
public interface ScriptExecutor {

    /**
    * Defines the security restrictions that should be applied to script execution.
    */
    public final static AccessControlContext SCRIPT_DOMAINS = ScriptExecutorManager.SCRIPT_DOMAINS;

    /**
     * @return the scripting engine used to execute the script
     */
    public ScriptEngine getEngine();

    /**
     * Returns true if the script engine uses the given language.
     * @param language the language name
     */
    public boolean isLanguage(String language);

    /**
     * Returns true if this executor should run the given text as script. Else it should be treated as a class name.
     *
     * @param script the text to execute
     */
    public boolean isScript(String script);


    /**
     * Invokes the configured script.
     */
    public void execute();


    /**
     * Clears the previously set script and resets the executor state.
     */
    public void reset();

}
