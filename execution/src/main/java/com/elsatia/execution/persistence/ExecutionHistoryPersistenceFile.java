/*
 * Keeps each execution's history as files under the account's history root: a serialized execution
 * response, append-mode tracker files for current, errored and start data stores, and process
 * metrics as JAXB XML. Every per-execution path comes from
 * ExecutionPersistenceFiles.getExecutionHistoryDirectory, which nests the directory by the
 * configured level. The response is written at most once and read back through ContainerUtil with
 * a retry strategy. Trackers are opened as PrintStreams that the caller owns and must close. Later
 * readers recover store ids from tracker file names or lines. Compression and purging work on the
 * whole account history tree.
 */
package com.elsatia.execution.persistence;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerUtil;
import com.elsatia.execution.ExecutionException;
import com.elsatia.execution.ExecutionResponse;
import com.elsatia.model.platform.ProcessMetrics;
import com.elsatia.purge.CompressionPurgeTask;
import com.elsatia.purge.PurgeContext;
import com.elsatia.purge.SimplePurgeTask;
import com.elsatia.restlet.jaxb.JAXBUtil;
import com.elsatia.store.DataStoreId;
import com.elsatia.util.AtomicFileOutputStream;
import com.elsatia.util.BaseFileVisitor;
import com.elsatia.util.CleansingObjectOutputStream;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.FileReference;
import com.elsatia.util.FileUtil;
import com.elsatia.util.FileUtil7;
import com.elsatia.util.FileVisitResult;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.QuietDirectoryStream;
import com.elsatia.util.StringUtil;
import com.elsatia.util.retry.RetryStrategy;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

/**
 * Default implementation of the execution history persistence using files
 */
public class ExecutionHistoryPersistenceFile implements ExecutionHistoryPersistence {

    private static final Logger LOG = Logger.getLogger(ExecutionHistoryPersistenceFile.class.getName());

    /** Suffix of the trackers for the current data stores of the execution */
    private static final String CURRENT_SUFFIX = ".current";
    /**
     * Suffix of errored-store tracker files; getErroredDataStoreId strips exactly this many
     * characters from a file name to recover the store id.
     */
    private static final String ERROR_SUFFIX = ".error";
    /** All of the start stores id for the execution */
    private static final String START_STORES = "start_stores.dat";

    /** Serialized execution response of the execution */
    private static final String RESPONSE_FILE = "executionResponse.dat";

    /**
     * Used only by deleteCurrentStoreTrackers: a name must consist of lowercase letters, digits,
     * underscores and dots and end in ".current", so a tracker whose name holds any other
     * character does not match and stays in place.
     */
    private static final Pattern CURRENT_FILE_PATTERN = Pattern.compile("[0-9a-z_.]+" + Pattern.quote(CURRENT_SUFFIX));
    /**
     * Unmerged metrics live in the execution directory under this name; merged metrics are named
     * executionId plus METRICS_MERGED_SUFFIX in the account tmp directory.
     */
    private static final String METRICS_XML = "metrics.xml";
    private static final String METRICS_MERGED_SUFFIX = ".merged";

    /**
     * Ensures the account's history root exists; a FileNotFoundException from ensureDir is
     * rethrown as ExecutionException.
     */
    @Override
    public void createExecutionPersistenceLocationForAccount(AccountConfig accountConfig) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Creating the execution directories for the account " + accountConfig);
        }

        try {
            FileUtil.ensureDir(ExecutionPersistenceFiles.getHistoryDirectory(accountConfig));
        } catch (FileNotFoundException e) {
            throw new ExecutionException("Could not create process execution directories", e);
        }
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Finished creating the execution directories for the account " + accountConfig);
        }
    }

    /**
     * Ensures the execution's directory at the current nest level exists; failure is wrapped in a
     * plain RuntimeException rather than ExecutionException.
     */
    @Override
    public void createExecutionPersistenceLocationForExecution(AccountConfig accountConfig, String executionId) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Creating the task directories for the account " + accountConfig);
        }
        try {
            FileUtil.ensureDir(ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, executionId));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Finished creating the task directories for the account " + accountConfig);
        }
    }

    /**
     * Reads through ContainerUtil.readSharedFile so the given retry strategy governs access to the
     * response file, then deserializes exactly one object. IOException propagates, and
     * ClassNotFoundException becomes IllegalStateException.
     */
    @Override
    public ExecutionResponse readExecutionResponse(AccountConfig accountConfig, String executionId, RetryStrategy retryStrategy) throws IOException {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Reading the execution response for the execution " + executionId);
        }

        File responseFile = getExecutionResponseFile(accountConfig, executionId);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(ContainerUtil.readSharedFile(responseFile, retryStrategy));
            ExecutionResponse response = (ExecutionResponse) ois.readObject();
            // A file that holds a serialized null is treated as invalid rather than returned.
            if (response == null) {
                throw new IllegalArgumentException("response should not be null");
            }
            return response;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtil.closeQuietly(ois);
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Finished reading the execution response for the execution " + executionId);
            }
        }
    }

    /**
     * Write-once: the parent directory is ensured first, and if the response file already exists
     * the call returns without writing, so the first stored response is the one later reads get.
     */
    @Override
    public void writeExecutionResponse(AccountConfig accountConfig, String executionId, ExecutionResponse response) throws IOException {
        if (response == null) {
            throw new IllegalArgumentException("response may not be null");
        }

        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Writing the execution response for the execution " + executionId);
        }

        File responseFile = getExecutionResponseFile(accountConfig, executionId);
        try {
            FileUtil.ensureParentDir(responseFile);
            if (responseFile.exists()) {
                //already written, ignore request.
                return;
            }

            // Thread.interrupted clears the current thread's interrupt status; it is restored in
            // the inner finally block, so an interrupt pending on entry stays away from the stream
            // calls in between and still reaches the caller afterwards.
            boolean interrupted = Thread.interrupted();
            AtomicFileOutputStream aos = null;
            ObjectOutputStream oos = null;
            try {
                aos = new AtomicFileOutputStream(responseFile, true);
                oos = new CleansingObjectOutputStream(aos, CleansingObjectOutputStream.NotSerialStrategy.DISCARD, ExecutionResponse.RESOURCE_EXCEPTION_FILTER);
                oos.writeObject(response);
                oos.flush();
                // Reached only when writeObject and flush succeed; on an exception only the quiet
                // close in the finally block runs.
                aos.closeComplete();
            } finally {
                IOUtil.closeQuietly(oos, aos);
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        } finally {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Finished writing the execution response for the execution " + executionId);
            }
        }
    }

    /**
     * Checks only the path at the current nest level, unlike hasContentsModifiedSince, which also
     * looks in older layouts.
     */
    @Override
    public boolean doesExecutionResponseExist(AccountConfig accountConfig, String executionId) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Checking if the execution response exists for the execution " + executionId);
        }

        try {
            return getExecutionResponseFile(accountConfig, executionId).exists();
        } finally {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Finished checking if the execution response exists for the execution " + executionId);
            }
        }
    }

    /**
     * Resolves the directory through findExistingExecutionHistoryDirectory, then checks only
     * readable files directly inside it, not subdirectories. It returns true at the first file
     * whose age is below duration: now 10000, lastModified 9000 and duration 2000 give 1000 <
     * 2000, so true. A path that is not a readable directory yields false.
     */
    @Override
    public boolean hasContentsModifiedSince(AccountConfig accountConfig, String executionId, final long duration) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Checking if the execution " + executionId + " has content modified in the last " + duration + "ms");
        }

        File executionDirectory = findExistingExecutionHistoryDirectory(accountConfig, executionId);
        try {
            if (FileUtil.isReadableDirectory(executionDirectory)) {
                long currentTime = System.currentTimeMillis();
                for (File execDirFile : executionDirectory.listFiles()) {
                    if (FileUtil.isReadableFile(execDirFile)) {
                        if (currentTime - execDirFile.lastModified() < duration) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } finally {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Finished checking if the execution " + executionId + " has content modified in the last " + duration + "ms");
            }
        }
    }

    /**
     * Lists ".error" files once, at the current nest level; a missing directory makes listFiles
     * return null, which becomes an empty iterator. The returned iterator opens a FileInputStream
     * per next() call and hands it to TrackedError, and read or id-parse failures surface from
     * next() as ExecutionHistoryPersistenceException.
     */
    @Override
    public Iterator<ExecutionHistoryPersistence.TrackedError> listErroredStoreTrackers(AccountConfig accountConfig, String executionId) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Listing the errored store trackers for the execution " + executionId);
        }

        File historyDir = ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, executionId);
        try {
            File[] historyFiles = historyDir.listFiles(FileUtil.filterBySuffix(ERROR_SUFFIX));
            if (historyFiles == null) {
                historyFiles = new File[0];
            }
            final Iterator<File> iterator = Arrays.asList(historyFiles).iterator();

            return new Iterator<ExecutionHistoryPersistence.TrackedError>() {

                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public ExecutionHistoryPersistence.TrackedError next() {
                    File file = iterator.next();

                    try {
                        // The store id comes from the file name, e.g. "abc.error" gives "abc" to
                        // DataStoreId.fromString.
                        return new ExecutionHistoryPersistence.TrackedError(new FileInputStream(file), getErroredDataStoreId(file));
                    } catch (ParseException | IOException e) {
                        throw new ExecutionHistoryPersistenceException("Unable to read the tracked error", e);
                    }
                }

                @Override
                public void remove() {
                    iterator.remove();
                }
            };
        } finally {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Finished listing the errored store trackers for the execution " + executionId);
            }
        }
    }

    /**
     * Reads start_stores.dat with one store id per line, in UTF-8. Lines are trimmed, blank lines
     * are skipped, and unparseable ids are logged and skipped. Any other read failure is logged
     * and the ids read so far are returned. Example: lines "a", "", "  b " give ids for "a" and
     * "b".
     */
    @Override
    public List<DataStoreId> listStartStoreTrackers(AccountConfig accountConfig, String executionId) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Listing the start store trackers for the execution " + executionId);
        }
        try {

            // format = one store id per line

            File historyDir = ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, executionId);

            File f = new File(historyDir, START_STORES);

            if (!FileUtil.isReadableFile(f)) {
                // A missing or unreadable file yields the immutable empty list, while the normal
                // path returns a mutable ArrayList.
                return Collections.emptyList();
            }

            List<DataStoreId> startStores = new ArrayList<DataStoreId>();

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    line = StringUtil.trimToNull(line);
                    if (line == null) {
                        continue;
                    }

                    try {
                        startStores.add(DataStoreId.fromString(line));
                    } catch (Exception e) {
                        // just skip unparseable lines
                        LogUtil
                                .warnDebug(LOG, "Failed reading start store id '" + line + "'",
                                        e);
                    }
                }
            } catch (Exception e) {
                // return the stores read so far

                LogUtil.warnDebug(LOG, "Failed loading start stores", e);
            } finally {
                IOUtil.closeQuietly(reader);
            }

            return startStores;
        } finally {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Finished listing the start store trackers for the execution " + executionId);
            }
        }
    }

    /**
     * Returns early when the history root has no subdirectories. Otherwise it walks the tree,
     * counting how many directories have been entered, to find execution directories and hand them
     * to the compressor. For history/<date>/ab/cd/<executionId>, "ab" and "cd" are descended and
     * the execution directory goes to maybeCompress.
     */
    @Override
    public void compressHistory(AccountConfig accountConfig, final CompressionPurgeTask.Compressor compressor) throws IOException {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Compressing the history for the account " + accountConfig);
        }

        File execHistDir = ExecutionPersistenceFiles.getHistoryDirectory(accountConfig);
        try {
            // Check history dir has anything to compress, before walking the tree.
            try (QuietDirectoryStream<File> execDateDirs = FileUtil7.listFiles(
                    execHistDir, FileUtil.directoryFilter(), LOG)) {
                if (execDateDirs.isEmpty()) {
                    return;
                }
                FileUtil7.walkFileTree(execHistDir, new BaseFileVisitor() {

                    // Number of directories currently entered: the history root is visited at 0,
                    // date directories at 1 and nest or execution directories at 2 and deeper. It
                    // is incremented only on the CONTINUE path, and postVisitDirectory undoes that
                    // when the walk leaves a directory.
                    private int _depth;

                    @Override
                    public FileVisitResult preVisitDirectory(File dir) throws IOException {
                        // default - don't skip code when the current
                        // dir is above exec date dir.
                        boolean skip = false;

                        // At depth 0, the history root itself, skip stays false, so the walk
                        // always enters it.
                        if (_depth == 1) {
                            // must be a exec date dir
                            skip = compressor.skipCompressDateDirectory(dir);
                        } else if (_depth > 1) { // below exec date level
                            // Below the date level, the name length decides the role: longer than
                            // two characters means an execution directory, exactly two is a
                            // nest-level folder, and shorter names are skipped without being
                            // compressed.
                            int dirNameLen = dir.getName().length();
                            if (dirNameLen > 2) { // exec
                                skip = true;
                                // The execution directory's subtree is skipped, so the walk never
                                // descends into what the compressor handles.
                                compressor.maybeCompress(dir);
                            } else if (dirNameLen < 2) {
                                skip = true;
                            }
                            // default - don't skip two-character nest level folders
                        }

                        if (skip) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }

                        ++_depth;
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(File dir) throws IOException {
                        --_depth;
                        return FileVisitResult.CONTINUE;
                    }

                }, LOG);
            }

        } finally {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Finished compressing the history for the account " + accountConfig);
            }
        }
    }

    /**
     * Hands the whole account history root and the cutoff to SimplePurgeTask; no logging marks the
     * end of this call, unlike the other methods.
     */
    @Override
    public void purgeHistory(AccountConfig accountConfig, long cutoffTime, PurgeContext context) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Purging the history for the account " + accountConfig);
        }

        // purge the data in the history directory that is older than the cutoff.
        SimplePurgeTask.purge(ExecutionPersistenceFiles.getHistoryDirectory(accountConfig), cutoffTime, true, false, true, context);
    }

    /**
     * The tracker file is the store id plus ".current" in the execution directory, opened in
     * append mode through openStoreTracker.
     */
    @Override
    public PrintStream openCurrentStoreTracker(AccountConfig accountConfig, String executionId, DataStoreId storeId) {
        return openStoreTracker(accountConfig, executionId, storeId + CURRENT_SUFFIX);
    }

    /**
     * Deletes every file in the execution directory that matches CURRENT_FILE_PATTERN. A failed
     * deletion is logged and the loop goes on to the remaining files.
     */
    @Override
    public void deleteCurrentStoreTrackers(AccountConfig accountConfig, String executionId) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Deleting current store trackers for the execution ID " + executionId);
        }
        File directory = ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, executionId);

        for (File file : CollectionUtil.asList(directory.listFiles(FileUtil.filterByPattern(CURRENT_FILE_PATTERN)))) {
            try {
                Files.delete(file.toPath());
            } catch (IOException e) {
                LogUtil.warning(LOG, "Unable to delete the data status " + file.getAbsolutePath(), e);
            }
        }
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Finished deleting current store trackers for the execution ID " + executionId);
        }
    }

    /**
     * Creates or appends to the "<storeId>.error" file that listErroredStoreTrackers later finds
     * by suffix.
     */
    @Override
    public PrintStream openErroredStoreTracker(AccountConfig accountConfig, String executionId, DataStoreId storeId) {
        return openStoreTracker(accountConfig, executionId, storeId + ERROR_SUFFIX);
    }

    /**
     * Appends to start_stores.dat, which listStartStoreTrackers reads back as one store id per
     * line.
     */
    @Override
    public PrintStream openStartStoreTracker(AccountConfig accountConfig, String executionId) {
        return openStoreTracker(accountConfig, executionId, START_STORES);
    }

    /**
     * deleteIfExists makes a missing file a no-op; an I/O failure is only logged, so callers never
     * see an exception.
     */
    @Override
    public void deleteStartStoreTrackers(AccountConfig accountConfig, String executionId) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Deleting start store trackers for the execution ID " + executionId);
        }

        File directory = ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, executionId);

        File startStoresFile = new File(directory, START_STORES);
        try {
            Files.deleteIfExists(startStoresFile.toPath());
        } catch (IOException e) {
            LogUtil.warning(LOG, "Unable to delete the start store tracker " + startStoresFile.getAbsolutePath(), e);
        }
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Finished deleting start store trackers for the execution ID " + executionId);
        }
    }

    @Override
    public void cleanupExecution(AccountConfig accountConfig, String executionId) {
        // nothing to clean up with files
    }

    /**
     * getMetricsFileToRead prefers the merged file when merged is true and falls back to the
     * unmerged one. Any failure to locate the file, to open it or to unmarshal the XML is rethrown
     * as ExecutionHistoryPersistenceException. The stream is closed by try-with-resources.
     */
    @Override
    public ProcessMetrics readProcessMetrics(AccountConfig accountConfig, String executionId, boolean merged) {
        FileReference metricsFile;
        try {
            metricsFile = getMetricsFileToRead(accountConfig, executionId, merged);
        } catch (IOException e) {
            throw new ExecutionHistoryPersistenceException("Unable to read the metrics file", e);
        }

        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Reading the process metrics at " + metricsFile);
        }

        try (InputStream inputStream = metricsFile.openInputStream()) {
            return JAXBUtil.unmarshalTarget(ProcessMetrics.class, inputStream);
        } catch (IOException e) {
            throw new ExecutionHistoryPersistenceException("Errors occurred opening the process metrics file", e);
        } catch (JAXBException e) {
            throw new ExecutionHistoryPersistenceException("Errors occurred unmarshalling process metrics from file", e);
        }
    }

    /**
     * A null metrics object is a no-op. Merged metrics go to the account tmp directory and
     * unmerged ones to the execution directory. Any exception while writing is logged and
     * swallowed, so a metrics failure never fails the caller.
     */
    @Override
    public void writeProcessMetrics(AccountConfig accountConfig, String executionId, ProcessMetrics metrics, boolean merged) {
        if (metrics == null) {
            return;
        }

        File metricsFile = getMetricsFilePath(accountConfig, executionId, merged);

        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Writing the process metrics at " + metricsFile.getAbsolutePath());
        }

        AtomicFileOutputStream out = null;
        try {
            // create folder if it doesn't exist
            FileUtil.ensureParentDir(metricsFile);

            // write metrics to file
            out = new AtomicFileOutputStream(metricsFile, false);
            JAXBUtil.marshal(metrics, out);
            // closeComplete is reached only after marshal succeeds; on failure the finally block
            // just closes quietly.
            out.closeComplete();
        } catch (Exception e) {
            // fail open - don't fail execution
            LogUtil.warnDebug(LOG, "Errors occurred writing to process metrics file " + metricsFile, e);
        } finally {
            IOUtil.closeQuietly(out);
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Finished writing the process metrics at " + metricsFile.getAbsolutePath());
            }
        }
    }

    /**
     * Resolves the tracker under the execution directory at the current nest level and returns a
     * UTF-8 PrintStream in append mode without autoflush. The stream is returned open, so the
     * caller owns it and must close it, which is why the resource warning is suppressed.
     */
    @SuppressWarnings("resource")
    private PrintStream openStoreTracker(AccountConfig accountConfig, String executionId, String id) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Opening the store tracker with the ID " + id);
        }

        File file = new File(ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, executionId), id);

        try {
            try {
                // make certain that the execution history parent directory exists
                FileUtil.ensureParentDir(file);
            } catch (IOException e) {
                // When the parent cannot be created, each ancestor's path with its exists,
                // readable and writable status, up to the filesystem root, is logged at SEVERE
                // before the exception is thrown.
                StringBuilder sb = new StringBuilder("Unable to track data store, status directory could not be created");

                for (File dir = file.getParentFile(); dir != null; dir = dir.getParentFile()) {
                    sb.append("\n").append("Status of: ").append(dir.getAbsolutePath());
                    sb.append("\n").append("\t").append("Exists : ").append(dir.exists());
                    sb.append("\n").append("\t").append("Readable : ").append(dir.canRead());
                    sb.append("\n").append("\t").append("Writable : ").append(dir.canWrite());
                }
                LOG.severe(sb.toString());
                throw new ExecutionHistoryPersistenceException("Unable to track data store, status directory could not be created", e);
            }

            // Append mode lets repeated opens of the same tracker add to earlier content; because
            // autoflush is off, written text reaches the file on flush or close.
            return new PrintStream(new FileOutputStream(file, true), false, StandardCharsets.UTF_8.name());
        } catch (FileNotFoundException e) {
            throw new ExecutionHistoryPersistenceException("Unable to track data store, status file not found.", e);
        } catch (UnsupportedEncodingException e) {
            throw new ExecutionHistoryPersistenceException("An unsupported charset was used", e);
        } finally {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Finished opening the store tracker with the ID " + id);
            }
        }
    }

    /**
     * Removes the ".error" suffix: "store1.error" has 12 characters, and substring(0, 12 - 6)
     * gives "store1". A ParseException from fromString propagates to the iterator.
     */
    private static DataStoreId getErroredDataStoreId(File erroredFile) throws ParseException {
        String erroredFileName = erroredFile.getName();
        return DataStoreId.fromString(erroredFileName.substring(0, erroredFileName.length() - ERROR_SUFFIX.length()));
    }

    private File getExecutionResponseFile(AccountConfig accountConfig, String executionId) {
        return new File(ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, executionId), RESPONSE_FILE);
    }

    /**
     * Merged metrics go to tmpDirectory/"<executionId>.merged", e.g. "exec-1.merged"; otherwise
     * the path is the execution directory plus metrics.xml at the current nest level.
     */
    private static File getMetricsFilePath(AccountConfig accountConfig, String executionId, boolean merged) {
        if (merged) {
            return new File(accountConfig.getTmpDirectory(), executionId + METRICS_MERGED_SUFFIX);
        }

        return FileUtil.makePath(ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, executionId), METRICS_XML);
    }

    /**
     * With merged set, a missing merged file is logged at FINE and the unmerged file is tried
     * next; a missing unmerged file is logged and its FileNotFoundException rethrown. The chosen
     * reference must lie under the absolute account directory, or a FileNotFoundException is
     * thrown.
     */
    private static FileReference getMetricsFileToRead(AccountConfig accountConfig, String executionId, boolean merged) throws IOException {
        File accountDir = accountConfig.getAccountDirectory().getAbsoluteFile();

        FileReference targetRef = null;
        if (merged) {
            // first try to read the merged file
            try {
                targetRef = FileReference.getExistingReference(getMetricsFilePath(accountConfig, executionId, true));
            } catch (FileNotFoundException e) {
                LogUtil.fine(LOG, "Unable to find a file for the merged metrics. Trying unmerged next", e);
            }
        }

        // if not merged or merged not found, read the unmerged metrics
        if (targetRef == null) {
            try {
                targetRef = FileReference.getExistingReference(getMetricsFilePath(accountConfig, executionId, false));
            } catch (FileNotFoundException e) {
                LOG.log(ContainerConfig.INFO_WARN, e.getMessage(), e);
                throw e;
            }
        }

        // the target may resolve outside of the account dir, so verify it is under it.
        if (!FileUtil.isParent(accountDir, targetRef.toFile())) {
            throw new FileNotFoundException("File " + targetRef + " for execution " + executionId + " is not under account directory " + accountDir);
        }

        return targetRef;
    }

    /**
     * Tries the current nest level first. If neither that directory nor its compressed form
     * exists, it tries lower levels from nestLevel-1 down to 0 and returns the first match: with
     * level 2 it tries 2, then 1, then 0. If none exists, the current-level path is returned.
     */
    private static File findExistingExecutionHistoryDirectory(AccountConfig accountConfig, String executionId) {
        File dir = ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, executionId);
        if (!isExistingExecDir(dir)) {
            // try older directory structures
            int nestLevel = accountConfig.getContainerConfig().getExecutionDirNestLevel();
            if (nestLevel > 0) {
                for (int i = nestLevel - 1; i >= 0; --i) {
                    File oldDir = ExecutionPersistenceFiles.getExecutionHistoryDirectory(accountConfig, executionId, i);
                    if (isExistingExecDir(oldDir)) {
                        return oldDir;
                    }
                }
            }
        }
        return dir;
    }

    /**
     * An execution directory counts as present if either the plain directory or the compressed
     * file that CompressionPurgeTask.toCompressedDirFile maps it to exists.
     */
    private static boolean isExistingExecDir(File execDir) {
        return execDir.exists() || CompressionPurgeTask.toCompressedDirFile(execDir).exists();
    }


}
