package com.elsatia.execution.persistence;

/**
 * Exception raised as part of the forker execution persistence
 *
 */
public class ExecutionForkerPersistenceException extends RuntimeException {
    /**
     * Unchecked, so a failed read can escape methods that declare only IOException.
     */
    public ExecutionForkerPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
