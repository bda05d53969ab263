package com.elsatia.execution;

import com.elsatia.util.concurrent.Cancellable;

import java.util.concurrent.Future;

/**
 * Future whose result is the ExecutionResponse of a submitted execution. It is also Cancellable,
 * and adds control over workers the execution spawned.
 */
public interface ExecutionFuture
        extends Future<ExecutionResponse>, Cancellable
{
    /**
     * stop any workers being managed by the execution
     * 
     * @param message
     */
    void stop(String message);


    /**
     * forcefully cancel a queued execution and stop any workers it may have already spawned
     * 
     * @param message
     * @return false if there is a node detail mismatch
     */
    boolean forceCancel(String message);
}
