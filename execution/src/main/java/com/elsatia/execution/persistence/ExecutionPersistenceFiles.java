package com.elsatia.execution.persistence;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.execution.ExecutionManager;
import com.elsatia.util.FileUtil;

import java.io.File;

/**
 * Root directory and common methods used by the file implementations
 */
class ExecutionPersistenceFiles {

    protected static final String DEFAULT_HISTORY_DIRECTORY = "history";
    protected static final String TASK_CONFIG_FILE_SUFFIX = ".dat";

    private ExecutionPersistenceFiles() {
        //no-op
    }

    protected static File getExecutionHistoryDirectory(AccountConfig accountConfig, String executionId) {
        // Uses the nest level configured for the container.
        return getExecutionHistoryDirectory(accountConfig, executionId, accountConfig.getContainerConfig().getExecutionDirNestLevel());
    }

    /**
     *
     * @param accountConfig configuration for account
     * @param executionId execution id
     * @param execDirNestLevel For specify the nest level when look for older execution directories.
     * @return execution directory
     */
    protected static File getExecutionHistoryDirectory(AccountConfig accountConfig, String executionId, int execDirNestLevel) {
        // first component is the date directory, last is the execution id; each nest level in between
        // takes the next two characters of the id after the first '-'.
        String[] comps = new String[2+execDirNestLevel];
        // The date directory name is derived from the execution id alone.
        comps[0] = ExecutionManager.getDateDirectory(executionId);
        comps[comps.length-1] = executionId;
        if (execDirNestLevel > 0) {
            // With no '-' in the id, indexOf returns -1 and the two-character parts start at index
            // 0. The id must have at least 2 * execDirNestLevel characters after the first '-', or
            // substring throws.
            int start = executionId.indexOf('-') + 1;
            for (int i=0; i<execDirNestLevel; i++) {
                // Example: id "x-abcd12" at nest level 2 gives the path history/<date
                // dir>/ab/cd/x-abcd12.
                comps[i + 1] = executionId.substring(start, start + 2);
                start += 2;
            }
        }
        return FileUtil.makePath(getHistoryDirectory(accountConfig), comps);
    }

    /**
     * get the history root directory.
     * @param accountConfig The account configuration.
     * @return The history root directory.
     */
    protected static File getHistoryDirectory(AccountConfig accountConfig) {
        // The history root sits inside the account's execution directory.
        return new File(ExecutionManager.getExecutionDirectory(accountConfig), DEFAULT_HISTORY_DIRECTORY);
    }
}
