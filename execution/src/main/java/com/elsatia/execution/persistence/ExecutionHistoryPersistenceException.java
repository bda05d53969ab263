package com.elsatia.execution.persistence;

/**
 * Exception raised as part of the process execution history storage.
 */
public class ExecutionHistoryPersistenceException extends RuntimeException {
    /**
     * Unchecked, so it can pass through persistence methods that declare no exception.
     */
    public ExecutionHistoryPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
