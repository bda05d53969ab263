/*
 * Base ExecutionException for rejected starts; the tracker throws it when a non-simultaneous
 * matching process is already running.
 */
package com.elsatia.execution;

public class DiscardedExecutionException extends ExecutionException {

    private static final long serialVersionUID = 20090817L;
    
    public DiscardedExecutionException() {
        super();
    }
    
    public DiscardedExecutionException(String message) {
        super(message);
    }

}
