package com.elsatia.execution;

import com.elsatia.component.PrimaryComponent;
import com.elsatia.model.platform.Component;
import com.elsatia.transform.function.FunctionLoader;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Contains all the logic for executing an operation.
 *  
 */
public interface ExecutionCallable extends Callable<Object>, Closeable {

    /**
     * @return The display name of the worker.
     */
    public String getName();
    
    /**
     * @return The primary interface of the worker.
     */
    public PrimaryComponent getPrimaryComponent();
    
    /**
     * @return Worker model, or null if not available
     */
    public Component getComponent();
    
    /**
     * @return True if the operation allows multiple instances to be running simultaneously.
     */
    public boolean isAllowSimultaneous();

    /**
     * @return Properties to override on execution
     */
    public Properties getOverrideProperties();
    
    /**
     * Creates an unscoped logger for the Execution.
     * @return a logger
     */
    public ExecutionLogger createBaseLogger();

    /**
     * Checks if shared data is required for this worker.
     * 
     * @param task
     * @param entrypoint
     * @return boolean
     */
    public boolean isRequireSharedData(ExecutionTask task, boolean entrypoint);

    /**
     * Creates an execution original document tracker.
     * @return an execution document tracker
     */
    public ExecutionOriginalDocumentTracker createDocumentTracker();

    /**
     * Returns a override handler associated with the executor
     * @return an overide handler
     */
    public OverrideHandler createOverrideHandler();
    
    /**
     * Return the step at which this callable is executing.
     * @return the current step
     */
    public int getCurrentStepNumber();

    /**
     * Returns the data source which provides dynamic data to execution
     * @return ExecutionDynamicDataSource
     */
    public ExecutionDynamicDataSource getDynamicDataSource();
    /**
     * Configures a function executor so that it operates in the context of the worker.
     * @param loader the loader to configure
     */
    public void configureFunctionExecutor(FunctionLoader loader);
    
    /**
     * @return A cache of objects for the execution. Objects will be automatically
     * closed/cleaned-up at the <i>finally</i> phase of the execution task.
     */
    public Map<Object, Closeable> getExecutionCache();
    
    /**
     * Stops the execution.
     * @param executionRecord
     */
    public void stop(ExecutionRecord executionRecord);
    
    /**
     * Return property set holding DPP properties
     * @param componentId
     * @return the DPP configurations
     */
    public List<ComponentPropertyStore.DPPConfig> loadDefinedPropertyComponent(String componentId);

    /**
     * Handles an extremely severe error in an execution where the execution
     * cannot proceed.
     * 
     * @param t
     */
    public void handleHardError(Throwable t);
    
    /**
     * React to an error in a particular child execution
     * 
     * @param execResponse the child execution the error occurred on
     */
    public void handleChildError(ExecutionResponse execResponse);
    
   /**
     * Performs any processing on all child task responses just prior to the call 
     * to the {@code ExecutionCallable.close()} method which is guaranteed to 
     * be called in the {@code ExecutionTask}. 
     * 
     * @param childExecutionResponseList the List of child execution responses
     */
    public void handleClosingChildResults(List<ExecutionResponse> childExecutionResponseList);

    /**
     * Returns the value of the runtime execution property with the given name. 
     * Etc. $RUNTIME{executionId}
     *  
     * @param runtimePropKey Property key to get the value of
     *  
     * @return The runtime property value
     */
    public String getRuntimeExecutionProperty(String runtimePropKey);
}
