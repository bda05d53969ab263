package com.elsatia.execution.persistence;

/**
 * A static manager for the forker persistence instance.
 *
 */
public class ExecutionForkerPersistenceManager {
    /**
     * Always the disk-backed implementation; it has no instance fields, so one shared instance
     * serves every caller.
     */
    private static final ExecutionForkerPersistence INSTANCE = new ExecutionForkerPersistenceFile();

    /**
     * Static access only.
     */
    private ExecutionForkerPersistenceManager() {
    }

    /**
     * Returns the forker persistence instance.
     * @return forker persistence instance
     */
    public static ExecutionForkerPersistence getInstance() {
        return INSTANCE;
    }
}
