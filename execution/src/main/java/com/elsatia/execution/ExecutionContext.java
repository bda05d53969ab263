package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.PersistenceConfig;
import com.elsatia.document.api.DocumentContext;
import com.elsatia.documentcache.api.DocumentCacheInstance;
import com.elsatia.transform.function.FunctionLoader;

import java.io.Closeable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Context specific to execution needs.
 */
public interface ExecutionContext extends DocumentContext {

    /**
     * @return Identifier for the current execution.
     */
    public String getId();
    
    /**
     * @return the id of the top level process of this process
     */
    public String getTopLevelProcessId();
    
    /**
     * @return the top level directory of the execution
     */
    public String getTopLevelDirectory();
    
    /**
     * Returns the id of the deploymentcomponent (defined process) for the executing 
     * process. This will match the component id provided on initial top level execute
     * of the process.
     * @return the id of the deployed process component
     */
    public String getEffectiveDeploymentComponentId();
    
    /**
     * Gives the account configuration the execution runs under; persistence settings come
     * separately from getPersistenceConfig.
     */
    AccountConfig getAccountConfig();
    
    /**
     * @return Persistence configuration for this instance
     */
    public PersistenceConfig getPersistenceConfig();
    
    String getDirectory();
    
    /**
     * Called periodically/as needed to check if execution should aborted/blocked
     * @param origDocIds
     * @return true if the documents are blacklisted
     */
    public boolean isInBlacklist(String origDocIds);
    
    /**
     * @param origDocIds
     * @param throwable
     */
    public void blacklistDocs(String origDocIds, Throwable throwable);
    
    /**
     * Method used to record the implicit association of the throwable to the
     * origDocIds. This will record throwable as an execution error.
     */
    public void blacklistDocs(String origDocIds, Throwable throwable, Object input);
    
    /**
     * Called by shapes to indicate a step has been run.
     */
    public void incrementSteps(String origDocIds);
    
    public void combineDocs(String origDocIds);
    
    /**
     * Set known hard failure throwable for the context
     *   
     * @param t Hard throwable to set on the context
     */
    public void setHardError(Throwable t);
    
    /**
     * Use this rather than the deprecated getExecutionMode, which exposes only the mode and not
     * the workload.
     */
    public ExecutionBehavior getBehavior();
    
    /**
     * @deprecated use {@link #getBehavior()} instead
     */
    @Deprecated
    public ExecutionMode getExecutionMode();
        
    /**
     * @return the keys of the execution properties
     */
    public Set<String> getPropertyKeys();
    
    /**
     * @return the value of the given execution property
     */
    public String getProperty(String propertyName);
    
    /**
     * @return An arbitrary set of data that was used to start the execution
     */
    public <T> T getStartData(Class<T> clazz);
    
    /**
     * Indicates what data should be remembered across restarts
     */
    public RerunMode getRerunMode();
    
    /**
     * @param name
     * @return a logger for the execution
     */
    public Logger getExecutionLogger(String name);
    
    /**
     * Pass a logger obtained from getExecutionLogger for this context.
     */
    public void closeExecutionLogger(Logger logger);
    
    /**
     * @param languageName
     * @param script
     * @param useCache
     * @return a script executor
     */
    public ScriptExecutor getScriptExecutor(String languageName, String script, 
                            boolean useCache);

    /**
     * Keys are arbitrary objects and every value must be Closeable, so anything placed here has to
     * be closeable.
     */
    public Map<Object, Closeable> getExecutionCache();
    
    /**
     * Return a cached document cache instance
     * @param cacheInstanceId
     */
    public DocumentCacheInstance getDocumentCacheInstance(String cacheInstanceId);
    
    /**
     * Returns an override handler which can be used to remotely override the execution
     * @return an override handler
     */
    public OverrideHandler getOverrideHandler();
    
    /**
     * Configures a function executor so that it operates in this execution context.
     * @param loader the function loader to configure.
     */
    public void configureFunctionExecutor(FunctionLoader loader);
    
    /**
     * Returns the data source which provides dynamic data to execution
     * @return ExecutionDynamicDataSource
     */
    public ExecutionDynamicDataSource getDynamicDataSource();
}
