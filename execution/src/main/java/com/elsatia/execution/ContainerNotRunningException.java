/*
 * Discarded-execution exception the task tracker throws when the container is not RUNNING.
 */
package com.elsatia.execution;

public class ContainerNotRunningException extends DiscardedExecutionException {

    private static final long serialVersionUID = 20110520L;
    
    public ContainerNotRunningException(String message) {
        super(message);
    }

}
