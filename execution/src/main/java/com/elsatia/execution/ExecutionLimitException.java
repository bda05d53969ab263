package com.elsatia.execution;

/**
 * This exception is thrown when the number of running executions is more than the atom can handle.
 * 
 *
 */
public class ExecutionLimitException
        extends DiscardedExecutionException
{
    /**
     * Serialization version identifier.
     */
    private static final long serialVersionUID = 20130523L;


    /**
     * Leaves the message null. As a DiscardedExecutionException, limit rejections are also caught
     * by any handler for discarded executions.
     */
    public ExecutionLimitException()
    {
    }


    /**
     * @param message
     */
    public ExecutionLimitException(String message)
    {
        super(message);
    }
}
