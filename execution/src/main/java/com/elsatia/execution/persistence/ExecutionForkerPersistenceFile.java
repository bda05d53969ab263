/*
 * Stores forker state as files on the local disk, keyed by execution or worker id. Top-level task
 * configs sit in the account's current directory. Child configs, cancellation requests and worker
 * tokens sit in per-execution history directories. Task configs are always written wrapped in a
 * LaunchRequest through SerializationRegistry.DEFAULT and SyncFileOutputStream. A child counts as
 * submitted once setChildTaskSubmitted renames its config file to a ".submitted" name, so
 * readChildTaskConfig on that child fails after the rename.
 */
package com.elsatia.execution.persistence;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.execution.CancellationRequest;
import com.elsatia.execution.ExecutionManager;
import com.elsatia.execution.ExecutionTaskConfig;
import com.elsatia.execution.LaunchRequest;
import com.elsatia.execution.SerializationRegistry;
import com.elsatia.execution.WorkerToken;
import com.elsatia.util.CleansingObjectOutputStream;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.StreamUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.SyncFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.logging.Logger;

/**
 * Implementation of the forker persistence using the local disk.
 *
 */
public class ExecutionForkerPersistenceFile implements ExecutionForkerPersistence {
    private static final Logger LOG = Logger.getLogger("com.elsatia.execution.persistence");

    /**
     * Appended to the parent execution id to name the cancel file inside the child's history
     * directory.
     */
    private static final String CANCEL_FILE_SUFFIX = ".cancel";
    private static final String WORKER_AUTH_TOKEN_FILE = "worker.token";
    /**
     * Appended to the full child task file path, so the marker is the renamed config file itself
     * and keeps its serialized contents.
     */
    private static final String SUBMITTED_FILE_SUFFIX = ".submitted";

    @Override
    public void cleanupForker(AccountConfig accountConfig, String executionId) {
        // Deletes just the top-level task config file; child configs, cancel files, submitted
        // markers and token files are left in place.
        FileUtil.deleteQuietly(getTaskConfigFile(accountConfig, executionId));
    }

    @Override
    public ExecutionTaskConfig readChildTaskConfig(AccountConfig accountConfig, String parentExecutionId, String childExecutionId) throws IOException {
        // The child config is written with a null auth token, so only the wrapped task is
        // returned.
        return readTaskConfigFile(getChildTaskConfigFile(accountConfig, parentExecutionId, childExecutionId)).getTask();
    }

    @Override
    public void writeChildTaskConfig(AccountConfig accountConfig, String parentExecutionId, String childExecutionId, ExecutionTaskConfig taskConfig) throws IOException {
        // Unlike writeChildCancellationRequest, no parent directory is created here before
        // writing.
        writeTaskConfigFile(taskConfig, null, getChildTaskConfigFile(accountConfig, parentExecutionId, childExecutionId));
    }

    @Override
    public CancellationRequest readChildCancellationRequest(AccountConfig accountConfig, String parentExecutionId, String childExecutionId) throws IOException {
        // Throws ClassCastException if the file holds some other serialized type.
        return (CancellationRequest) readObjectFile(
                getChildCancellationFile(accountConfig, parentExecutionId, childExecutionId));
    }

    @Override
    public void writeChildCancellationRequest(AccountConfig accountConfig, String parentExecutionId, String childExecutionId, CancellationRequest cancellationRequest) throws IOException {
        File cancelReqFile = getChildCancellationFile(accountConfig, parentExecutionId, childExecutionId);
        FileUtil.ensureParentDir(cancelReqFile);
        // Uses the DISCARD strategy for non-serializable content, while task configs are written
        // with FAIL.
        writeObjectFile(cancellationRequest, cancelReqFile, CleansingObjectOutputStream.NotSerialStrategy.DISCARD);
    }

    @Override
    public LaunchRequest readTaskConfig(AccountConfig accountConfig, String executionId) throws IOException {
        // May return a LaunchRequest that readTaskConfigFile built around a bare
        // ExecutionTaskConfig, whose auth token is then null.
        return readTaskConfigFile(getTaskConfigFile(accountConfig, executionId));
    }

    @Override
    public void writeTaskConfig(AccountConfig accountConfig, String authToken, ExecutionTaskConfig taskConfig) throws IOException {
        // The file is named by the config's own execution id, so readTaskConfig must be called
        // with that same id.
        writeTaskConfigFile(taskConfig, authToken, getTaskConfigFile(accountConfig, taskConfig.getExecutionId()));
    }

    @Override
    public WorkerToken readWorkerAuthToken(AccountConfig accountConfig, String workerId) throws IOException {
        File tokFile = getWorkerTokenFile(accountConfig, workerId);
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(tokFile);
            // The token is read as ASCII to match writeWorkerAuthToken. The start time is rebuilt
            // from the file's modification time as a UTC offset.
            String token = StreamUtil.toString(fin, StringUtil.ASCII_CHARSET.name());
            return new WorkerToken(token, Instant.ofEpochMilli(tokFile.lastModified()).atOffset(ZoneOffset.UTC));
        } finally {
            IOUtil.closeQuietly(fin);
        }
    }

    @Override
    public void writeWorkerAuthToken(AccountConfig accountConfig, String workerId, WorkerToken token) throws IOException {
        SyncFileOutputStream fout = null;
        try {
            File tokFile = getWorkerTokenFile(accountConfig, workerId);
            FileUtil.ensureParentDir(tokFile);
            fout = new SyncFileOutputStream(tokFile);
            fout.write(token.getToken().getBytes(StringUtil.ASCII_CHARSET));
            // The stream is closed before setting the modification time, so no later write or
            // flush changes the stored start time. The closeQuietly in finally then acts on an
            // already closed stream.
            fout.close();
            // A failure here is only logged, and readWorkerAuthToken then reports the time of the
            // write as the start time.
            if (!tokFile.setLastModified(token.getStartedAt().toInstant().toEpochMilli())) {
                LOG.warning("Unable to set the modification date of " + tokFile.getAbsolutePath());
            }
        } finally {
            IOUtil.closeQuietly(fout);
        }
    }
    
    @Override
    public boolean isChildTaskSubmitted(AccountConfig accountConfig, String parentExecutionId, String childExecutionId) {
        // the child task counts as submitted once its task file has been renamed by setChildTaskSubmitted
        File taskConfigFile = getChildTaskConfigFile(accountConfig, parentExecutionId, childExecutionId);
        
        // if file still exists, then it was not started (i.e. it is not running) 
        if (taskConfigFile.exists()) {
            // An existing config file means setChildTaskSubmitted has not yet renamed it.
            return false;
        }

        // check to see if a .submitted file exists (for the child)
        File submittedFile = new File(taskConfigFile.getPath() + SUBMITTED_FILE_SUFFIX);
        // False when neither file exists, for example if the child config was never written.
        return submittedFile.exists();
    }

    @Override
    public void setChildTaskSubmitted(AccountConfig accountConfig, String parentExecutionId, String childExecutionId) {
        File taskConfigFile = getChildTaskConfigFile(accountConfig, parentExecutionId, childExecutionId);
        File submittedFile = new File(taskConfigFile.getPath() + SUBMITTED_FILE_SUFFIX);

        // try to move the configuration file to mark it as submitted
        if (!taskConfigFile.renameTo(submittedFile)) {
            LOG.severe("Unable to rename/move the child task file from " + taskConfigFile.getAbsolutePath() + " to " + submittedFile.getAbsolutePath());
        }
    }

    private static File getChildTaskConfigFile(AccountConfig accountConfig, String parentExecutionId, String childExecutionId) {
        // Child configs are grouped under the parent's history directory, one file per child id.
        return new File(ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, parentExecutionId), childExecutionId + ExecutionPersistenceFiles.TASK_CONFIG_FILE_SUFFIX);
    }

    private static File getChildCancellationFile(AccountConfig accountConfig, String parentExecutionId, String childExecutionId) {
        // The keys are reversed compared with child configs: the directory is the child's and the
        // file name is the parent id.
        return new File(ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, childExecutionId),
                        parentExecutionId + CANCEL_FILE_SUFFIX);
    }

    /**
     * Returns a file to the task configuration in the storage
     *
     * @param accountConfig account config
     * @param executionId    the execution id
     * @return the task configuration file
     */
    protected static File getTaskConfigFile(AccountConfig accountConfig, String executionId) {
        // Top-level configs live in the current directory rather than in the execution history
        // directory.
        return new File(ExecutionManager.getCurrentDirectory(accountConfig), executionId + ExecutionPersistenceFiles.TASK_CONFIG_FILE_SUFFIX);
    }

    private static File getWorkerTokenFile(AccountConfig accountConfig, String workerId) {
        return new File(ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, workerId), WORKER_AUTH_TOKEN_FILE);
    }

    /**
     * Accepts either a stored LaunchRequest or a bare ExecutionTaskConfig, which is wrapped with a
     * null auth token. Any other type fails the cast.
     */
    private static LaunchRequest readTaskConfigFile(File taskFile) throws IOException {
        Object obj = readObjectFile(taskFile);
        if (obj instanceof ExecutionTaskConfig) {
            return new LaunchRequest((ExecutionTaskConfig) obj, null);
        }
        return (LaunchRequest) obj;
    }

    private static void writeTaskConfigFile(ExecutionTaskConfig taskConfig, String authToken, File taskFile) throws IOException {
        writeObjectFile(new LaunchRequest(taskConfig, authToken), taskFile, CleansingObjectOutputStream.NotSerialStrategy.FAIL);
    }

    private static void writeObjectFile(Object obj, File file, CleansingObjectOutputStream.NotSerialStrategy notSerialStrategy) throws IOException {
        SyncFileOutputStream fout = null;
        try {
            fout = new SyncFileOutputStream(file);
            // The strategy decides what happens to non-serializable parts of the object graph
            // while it is written.
            SerializationRegistry.DEFAULT.writeCleanObject(obj, fout, notSerialStrategy);
        } finally {
            IOUtil.closeQuietly(fout);
        }
    }

    private static Object readObjectFile(File file) throws IOException {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            return SerializationRegistry.DEFAULT.readObject(fin);
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is rethrown unchecked, while IOException from opening or
            // reading propagates unchanged to callers.
            throw new ExecutionForkerPersistenceException("Unable to read the object file", e);
        } finally {
            IOUtil.closeQuietly(fin);
        }
    }
}
