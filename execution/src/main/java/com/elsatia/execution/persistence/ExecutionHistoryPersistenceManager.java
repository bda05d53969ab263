/*
 * Exposes a single file-backed ExecutionHistoryPersistence, created once when the class loads and
 * returned by every getInstance call.
 */
package com.elsatia.execution.persistence;

/**
 * Manage the active {@link ExecutionHistoryPersistence}
 */
public class ExecutionHistoryPersistenceManager {

    private static final ExecutionHistoryPersistence INSTANCE = new ExecutionHistoryPersistenceFile();

    private ExecutionHistoryPersistenceManager() {
        //no-op
    }

    public static ExecutionHistoryPersistence getInstance() {
        return INSTANCE;
    }
}
