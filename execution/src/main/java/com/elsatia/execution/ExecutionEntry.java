/*
 * Tracks executions as marker files named executionId.componentId plus a suffix, kept in the
 * current, error and recovery directories. createCurrentEntry writes the file, optionally holding
 * the owner host id, behavior and holdability as properties. The error and recovery methods rename
 * the current file into place, or create a new file when renaming fails. The listing methods
 * rebuild entries from file names and filter them by process id, owner host and retryable
 * behavior; each entry loads its properties lazily and only once. Default mode, workload and
 * holdability are not written, and a missing or blank property reads back as that default.
 */
package com.elsatia.execution;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.PersistenceHoldability;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.NumberUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Manages files representing an execution.
 * 
 */
public class ExecutionEntry {
    private static final Logger LOG = Logger.getLogger("com.elsatia.execution");
    
    /**
     * Used when callers pass a null filter; its process id is null and both flags are false, so it
     * applies no restriction.
     */
    private static final Filter NO_FILTER = new Filter();
    private static final ExecutionMode DEFAULT_MODE = ExecutionMode.NORMAL;
    
    // Entries without a stored behavior are treated as general, so they remain retryable
    private static final Workload DEFAULT_WORKLOAD = Workload.GENERAL; 
    
    // Used alongside DEFAULT_WORKLOAD; default behavior is not written to the entry file
    private static final ExecutionBehavior DEFAULT_BEHAVIOR = ExecutionBehavior.NORMAL_BEHAVIOR; 
    
    private static final PersistenceHoldability DEFAULT_HOLDABILITY = PersistenceHoldability.DEFAULT; 
    /**
     * Separates mode and workload in the stored behavior string, e.g. NORMAL mode with LOW_LATENCY
     * workload is stored as "NORMAL;LOW_LATENCY".
     */
    private static final char BEHAVIOR_SEP = ';';
    private static final char ENTRY_NAME_SEP = '.';
    /**
     * Older workload name that is still accepted when reading and mapped to Workload.LOW_LATENCY;
     * it is never written.
     */
    private static final String OLD_LOW_LATENCY = "SOA";
    /**
     * Recovery entries reuse ERROR_ENTRY_SUFFIX, so error and recovery entries differ only by
     * directory.
     */
    private static final String CURRENT_ENTRY_SUFFIX = ".cur";
    private static final String ERROR_ENTRY_SUFFIX = ".err";
    private static final String KEY_EXEC_HOST_ID = "com.elsatia.execution.hostId";
    private static final String KEY_BEHAVIOR = "com.elsatia.execution.behavior";
    private static final String KEY_HOLDABILITY = "com.elsatia.execution.holdability";
    
    private final String _executionId;
    private final String _processId;
    private final File _file;
    /**
     * Filled lazily by getProperties, which is why it is not final.
     */
    private Properties _properties;
    
    private ExecutionEntry(String executionId, String processId, File file) {
        _executionId = executionId;
        _processId = processId;
        _file = file;
    }
    
    public String getExecutionId() {
        return _executionId;
    }
    
    public String getProcessId() {
        return _processId;
    }
    
    public File getFile() {
        return _file;
    }
    
    /**
     * Yields null when the file has no host id property; getEntries compares this against the
     * local host id when filtering by host.
     */
    public String getOwnerLocalHostId() {
        return StringUtil.trimToNull(getProperties().getProperty(KEY_EXEC_HOST_ID));    
    }
    
    public ExecutionBehavior getBehavior() {
        return behaviorFromString(getProperties().getProperty(KEY_BEHAVIOR));
    }
    
    public PersistenceHoldability getHoldability() {
        return holdabilityFromString(getProperties().getProperty(KEY_HOLDABILITY));
    }
    
    /**
     * Reads the file once, on first access. An empty marker file gives an empty Properties. A read
     * failure is logged and also leaves it empty, so callers see defaults instead of an exception.
     * The failed load is never retried, because _properties is already set.
     */
    private Properties getProperties() {
        if (_properties == null) {
            _properties = new Properties();
            try {
                PropertyUtil.load(_file, _properties);
            } catch (IOException e) {
                LOG.log(ContainerConfig.INFO_WARN, "Failed loading properties from current entry " + _file.getAbsolutePath(), e);
            }
        }
        return _properties;
    }
    
    /**
     * Equality and hashing use only the execution id, so the same execution listed from two
     * directories compares equal.
     */
    public int hashCode() {
        return getExecutionId().hashCode();
    }
    
    public boolean equals(Object o) {
        return this == o
            || o != null 
            && getClass() == o.getClass() 
            && getExecutionId().equals(((ExecutionEntry)o).getExecutionId());
    }
    
    public String toString() {
        return "ExecutionEntry " + getProcessId() + ", id: " + getExecutionId();
    }
    
    /**
     * Writes a properties file only when there is a host id, a non-default behavior or a
     * non-default holdability; otherwise
     * an empty marker file is created.
     */
    public static void createCurrentEntry(AccountConfig accountConfig, ExecutionInfo executionInfo) 
            throws IOException {
        File currentFile = getCurrentEntryFile(accountConfig, executionInfo);
        // An existing file is left untouched, so a repeated call keeps the properties first
        // stored.
        if (!currentFile.exists()) {
            String localHostId = accountConfig.getContainerConfig().getLocalHostId();
            String behaviorStr = behaviorToString(executionInfo.getBehavior());
            // The holdability stored is the effective one resolved against this account.
            String holdabilityStr = holdabilityToString(executionInfo.getEffectivePersistenceHoldability(accountConfig));
            if (localHostId == null && behaviorStr == null && holdabilityStr == null) {
                currentFile.createNewFile();
            } else {
                Properties props = new Properties();
                if (localHostId != null) {
                    props.setProperty(KEY_EXEC_HOST_ID, localHostId);
                }
                if (behaviorStr != null) {
                    props.setProperty(KEY_BEHAVIOR, behaviorStr);
                }
                if (holdabilityStr != null) {
                    props.setProperty(KEY_HOLDABILITY, holdabilityStr);
                }
                PropertyUtil.store(currentFile, props, true);
            }
        }
    }
    
    public static void removeCurrentEntry(AccountConfig accountConfig, ExecutionInfo executionInfo) {
        FileUtil.deleteQuietly(getCurrentEntryFile(accountConfig, executionInfo));
    }
    
    /**
     * Puts an entry into error by moving the given file.
     */
    public static void createErrorEntry(AccountConfig accountConfig, ExecutionInfo executionInfo, Logger curLogger, File fromFile) {
        // The source here is a caller-supplied file rather than the computed current entry file.
        moveOrCreateNewEntryFile(fromFile, getErrorEntryFile(accountConfig, executionInfo), accountConfig, curLogger);
    }
    
    /**
     * Puts a current entry into error.
     */
    public static void createErrorEntry(AccountConfig accountConfig, ExecutionInfo executionInfo, Logger curLogger) 
    {
        moveOrCreateNewEntryFile(
                getCurrentEntryFile(accountConfig, executionInfo),
                getErrorEntryFile(accountConfig, executionInfo),
                accountConfig,
                curLogger);
    }
    
    public static void createRecoveryEntry(AccountConfig accountConfig, ExecutionInfo executionInfo, Logger curLogger) 
    {
        moveOrCreateNewEntryFile(
                getCurrentEntryFile(accountConfig, executionInfo),
                getRecoveryEntryFile(accountConfig, executionInfo),
                accountConfig,
                curLogger);
    }
    
    /**
     * Renames fromFile to toFile when it is a readable file. Otherwise, if toFile does not exist
     * yet, it creates one that holds only the host id, so any behavior or holdability stored in
     * the source is lost. Every Throwable is logged at severe level to curLogger and not rethrown,
     * so callers cannot tell whether an entry was made.
     */
    private static void moveOrCreateNewEntryFile(File fromFile, File toFile, AccountConfig accountConfig, Logger curLogger) {
        try {
            // File.renameTo reports failure by returning false, for example across file systems,
            // and the code then falls through to create a new file.
            if (FileUtil.isReadableFile(fromFile) && fromFile.renameTo(toFile)) {
                // renamed entry
                return;
            }
            
            // failed to move, but we'll try to at least put in a new one
            if (!toFile.exists() && toFile.createNewFile()) {
                // When no host id is configured, the new file stays empty.
                String localHostId = accountConfig.getContainerConfig().getLocalHostId();
                if (localHostId != null) {
                    Properties props = new Properties();
                    props.setProperty(KEY_EXEC_HOST_ID, localHostId);
                    PropertyUtil.store(toFile, props, true);
                }
            }                
        } catch (Throwable e) {
            LogUtil.severe(curLogger, "Could not create entry", e);
        }
    }
    
    /**
     * The three listings share getEntries and differ only in directory and suffix.
     */
    public static List<ExecutionEntry> getCurrentEntries(AccountConfig accountConfig, Filter filter) {
        return getEntries(accountConfig, filter, CURRENT_ENTRY_SUFFIX, ExecutionManager.getCurrentDirectory(accountConfig));
    }
    
    public static List<ExecutionEntry> getErrorEntries(AccountConfig accountConfig, Filter filter) {
        return getEntries(accountConfig, filter, ERROR_ENTRY_SUFFIX, ExecutionManager.getErrorDirectory(accountConfig));
    }
    
    public static List<ExecutionEntry> getRecoveryEntries(AccountConfig accountConfig, Filter filter) {
        return getEntries(accountConfig, filter, ERROR_ENTRY_SUFFIX, ExecutionManager.getRecoveryDirectory(accountConfig));
    }
    
    /**
     * Filters the directory listing by suffix first, then checks the host id and retryable
     * behavior of each parsed entry, keeping the order of the listing.
     */
    private static List<ExecutionEntry> getEntries(AccountConfig accountConfig, Filter filter, String suffix, File dir) {
        if (filter == null) {
            filter = NO_FILTER;
        }
            
        String entrySuffix = suffix;
        String processId = filter.getProcessId();
        if (processId != null){
            // With a process id the suffix is extended, e.g. ".cur" with process P1 becomes
            // ".P1.cur", which matches "E7.P1.cur" but not "E7.P2.cur".
            entrySuffix = ENTRY_NAME_SEP + processId + entrySuffix;
        }
        File[] entryFiles = dir.listFiles(FileUtil.filterBySuffix(entrySuffix));
        // Returns an immutable empty list here; other results are a new ArrayList.
        if (CollectionUtil.isEmpty(entryFiles)) {
            return Collections.emptyList();
        }
        
        // host id filter params
        String localHostId = accountConfig.getContainerConfig().getLocalHostId();
        boolean localHostIdOnly = filter.isLocalHostIdOnly();
        // Without a configured local host id, the host filter is dropped, so every entry passes
        // instead of none.
        if (localHostIdOnly && localHostId == null) {
            localHostIdOnly = false;
        }
        
        // retryable filter params
        boolean retryableOnly = filter.isRetryableOnly();
        
        List<ExecutionEntry> entries = new ArrayList<ExecutionEntry>();
        for (File entryFile : entryFiles) {
            String entryName = entryFile.getName();
            // Strips the suffix and splits at the last dot, so "E7.P1.cur" gives execution id "E7"
            // and process id "P1". A name with no dot gives one part and is skipped with a
            // warning. An execution id may contain dots; a process id cannot.
            String[] ids = splitEntryName(entryName.substring(0, entryName.length() - suffix.length()));
            if (ids.length != 2) {
                LOG.warning("Found invalid current entry " + entryFile.getAbsolutePath());
                continue;
            }
            
            String curExecutionId = ids[0];
            String curProcessId = ids[1];
            // current entries without properties files will still be retrieved
            ExecutionEntry entry = new ExecutionEntry(curExecutionId, curProcessId, entryFile);
            if (localHostIdOnly) {
                if (!ObjectUtil.equals(localHostId, entry.getOwnerLocalHostId())) {
                    continue;
                }
            }
            if (retryableOnly) {
                if (!entry.getBehavior().isRetryable()) {
                    continue;
                }
            }
            entries.add(entry);
        }
        return entries;
    }
    
    /**
     * "a.b.c" splits to ["a.b", "c"]; a name without ENTRY_NAME_SEP comes back as a single
     * element.
     */
    private static String[] splitEntryName(String entryName) {
        int idx = entryName.lastIndexOf(ENTRY_NAME_SEP);
        if (idx >= 0) {
            return new String[] { 
                    entryName.substring(0, idx), 
                    entryName.substring(idx+1, entryName.length()) 
            };                    
        } else {
            return new String[] { entryName };
        }
    }
    
    public static File getCurrentEntryFile(AccountConfig accountConfig, ExecutionInfo executionInfo) {
        // getEntries parses this name back, so the component id written here becomes the process
        // id of the listed entry.
        return new File(ExecutionManager.getCurrentDirectory(accountConfig), executionInfo.getExecutionId() + "." + executionInfo.getComponentId() + CURRENT_ENTRY_SUFFIX);
    }
    
    public static File getErrorEntryFile(AccountConfig accountConfig, ExecutionInfo executionInfo) {
        return new File(ExecutionManager.getErrorDirectory(accountConfig), executionInfo.getExecutionId() + "." + executionInfo.getComponentId() + ERROR_ENTRY_SUFFIX);
    }
    
    public static File getRecoveryEntryFile(AccountConfig accountConfig, ExecutionInfo executionInfo)  
    {
        // Uses the error suffix inside the recovery directory, which is what getRecoveryEntries
        // lists.
        return new File(ExecutionManager.getRecoveryDirectory(accountConfig), executionInfo.getExecutionId() + "." + executionInfo.getComponentId() + ERROR_ENTRY_SUFFIX);
    }
    
    /**
     * Returns an unrestricted Filter to narrow with chained setters, e.g.
     * filter().setProcessId(id).setRetryableOnly(true).
     */
    public static Filter filter() {
        return new Filter();
    }

    // Behavior parsing:
    
    private static String behaviorToString(ExecutionBehavior behavior) {
        // Returns null only when both mode and workload are the defaults, which lets
        // createCurrentEntry omit the property; otherwise the value is the mode name, then
        // BEHAVIOR_SEP, then the workload name.
        ExecutionMode mode = behavior.getMode();
        Workload workload = behavior.getWorkload();
        if (mode == DEFAULT_MODE && workload == DEFAULT_WORKLOAD) {
            return null;
        } else {
            return mode.name() + BEHAVIOR_SEP + workload.name();
        }
    }
    
    private static ExecutionBehavior behaviorFromString(String str) {
        if (StringUtil.isBlank(str)) {
            return DEFAULT_BEHAVIOR;
        }
        
        // Splits into at most two parts; a stored value without the separator supplies only a
        // mode, and DEFAULT_MODE is the fallback passed to toEnum for the mode part.
        String[] comps = StringUtil.fastSplit(BEHAVIOR_SEP, str, 2);
        return ExecutionBehavior.valueOf(
                NumberUtil.toEnum(
                        ExecutionMode.class, 
                        CollectionUtil.get(comps, 0), 
                        DEFAULT_MODE), 
                workloadFromString(CollectionUtil.get(comps, 1)));
    }
    
    /**
     * Maps the old low latency name as well as the current workload names
     */
    private static Workload workloadFromString(String str) {
        // Checked before the enum lookup, so entries stored under the older name still read as
        // LOW_LATENCY.
        if (OLD_LOW_LATENCY.equals(str)) {
            return Workload.LOW_LATENCY;
        } else {
            return NumberUtil.toEnum(Workload.class, str, DEFAULT_WORKLOAD);
        }
    }

    // Persistence holdability parsing:
    
    private static String holdabilityToString(PersistenceHoldability holdability) {
        // The default returns null so that it is omitted from the entry file.
        if (holdability == DEFAULT_HOLDABILITY) {
            return null;
        } else {
            return holdability.name();
        }
    }
    
    private static PersistenceHoldability holdabilityFromString(String str) {
        // A blank or missing value reads as the default, which is also the fallback passed to
        // toEnum.
        if (StringUtil.isBlank(str)) {
            return DEFAULT_HOLDABILITY;
        }
        return NumberUtil.toEnum(PersistenceHoldability.class, str, DEFAULT_HOLDABILITY);
    }
    
    /**
     * Mutable criteria for getEntries whose setters return this for chaining; a null process id
     * matches every process.
     */
    public static class Filter {
        private String _processId;
        private boolean _localHostIdOnly;
        private boolean _retryableOnly;
        
        public String getProcessId() {
            return _processId;
        }
        public Filter setProcessId(String processId) {
            _processId = processId;
            return this;
        }
        
        public boolean isLocalHostIdOnly() {
            return _localHostIdOnly;
        }
        public Filter setLocalHostIdOnly(boolean localHostIdOnly) {
            _localHostIdOnly = localHostIdOnly;
            return this;
        }
        
        public boolean isRetryableOnly() {
            return _retryableOnly;
        }
        public Filter setRetryableOnly(boolean retryableOnly) {
            _retryableOnly = retryableOnly;
            return this;
        }
    }
    
}
