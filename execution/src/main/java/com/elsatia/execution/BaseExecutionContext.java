/*
 * A default ExecutionContext in which each method returns null, false or a fixed default, and each
 * void method does nothing. Only three methods derive their result from another:
 * getEffectiveDeploymentComponentId from getTopLevelProcessId, getTopLevelDirectory from
 * getDirectory, and getExecutionMode from getBehavior. A subclass that overrides one of those base
 * getters therefore also changes the matching derived result.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.PersistenceConfig;
import com.elsatia.documentcache.api.DocumentCacheInstance;
import com.elsatia.transform.function.FunctionLoader;

import java.io.Closeable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class BaseExecutionContext implements ExecutionContext {

    @Override
    public String getTopLevelProcessId() {
        return null;
    }

    /**
     * Delegates to getTopLevelProcessId, so it is null here unless that method is overridden.
     */
    @Override
    public String getEffectiveDeploymentComponentId() {
        return getTopLevelProcessId();
    }

    /**
     * Falls back to getDirectory; both yield null in this class.
     */
    @Override
    public String getTopLevelDirectory() {
        return getDirectory();
    }

    @Override
    public ExecutionBehavior getBehavior() {
        return ExecutionBehavior.NORMAL_BEHAVIOR;
    }

    @Override
    @Deprecated
    public ExecutionMode getExecutionMode() {
        // The mode comes from getBehavior, so overriding getBehavior also changes this result; a
        // null behavior maps to NORMAL.
        ExecutionBehavior behavior = getBehavior();
        // Defensive - shouldn't happen with this class.
        return behavior != null ? behavior.getMode() : ExecutionMode.NORMAL;
    }

    @Override
    public AccountConfig getAccountConfig() {
        return null;
    }

    @Override
    public String getDirectory() {
        return null;
    }

    /**
     * Returns null rather than an empty set, so callers iterating the keys need a null check.
     */
    @Override
    public Set<String> getPropertyKeys() {
        return null;
    }

    @Override
    public void setHardError(Throwable t) {
    }

    /**
     * Always false, so no documents count as blacklisted; blacklistDocs and incrementSteps record
     * nothing that could change this.
     */
    @Override
    public boolean isInBlacklist(String origDocIds) {
        return false;
    }

    @Override
    public void incrementSteps(String origDocIds) {
    }

    @Override 
    public <T> T getStartData(Class<T> clazz) {
        return null;
    }

    @Override
    public ScriptExecutor getScriptExecutor(String languageName, String script, boolean useCache) {
        return null;
    }

    /**
     * Reports that no rerun is in progress.
     */
    @Override
    public RerunMode getRerunMode() {
        return RerunMode.NONE;
    }

    @Override
    public String getProperty(String name) {
        return null;
    }

    @Override
    public PersistenceConfig getPersistenceConfig() {
        return null;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public Logger getExecutionLogger(final String origDocIds) {
        return null;
    }

    @Override
    public Logger getBaseLogger() { 
        return null; 
    }

    @Override
    public void combineDocs(String origDocIds) {
    }

    @Override
    public void closeExecutionLogger(Logger el) {
    }

    @Override
    public void blacklistDocs(String origDocIds, Throwable failure) {

    }

    @Override
    public void blacklistDocs(String origDocIds, Throwable failure, Object dataContext) {

    }

    @Override
    public OverrideHandler getOverrideHandler() {
        return null;
    }

    @Override
    public void configureFunctionExecutor(FunctionLoader loader) {
    }

    @Override
    public ExecutionDynamicDataSource getDynamicDataSource() {
        return null;
    }

    /**
     * Null rather than an empty map, so callers must check before storing Closeable entries.
     */
    @Override
    public Map<Object, Closeable> getExecutionCache() {
        return null;
    }
    /**
     * Yields null for any cacheId, including unknown or null ones.
     */
    @Override
    public DocumentCacheInstance getDocumentCacheInstance(String cacheId) {
        return null;
    }
}
