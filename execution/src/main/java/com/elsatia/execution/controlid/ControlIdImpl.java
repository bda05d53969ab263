package com.elsatia.execution.controlid;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.store.db.EmbeddedDatabase;
import com.elsatia.store.db.EmbeddedDatabaseFactory;
import com.elsatia.util.DBUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.retry.DurationRetry;
import com.elsatia.util.retry.RetryException;
import com.elsatia.util.retry.RetryStrategy;
import com.elsatia.util.retry.Retryable;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each public operation runs under two locks: a fair in-process lock on this instance and a file
 * lock on the control id directory's ".lock" file. The database is opened for each operation and
 * closed again afterwards.
 */
public class ControlIdImpl implements ControlId {
    
    private static final Logger LOG = LogUtil.getLogger(ControlIdImpl.class);
    /**
     * Trimming starts only when the row count exceeds the window plus this fraction. For a window
     * of 100000 that is more than 110000 rows, and the trim cuts back to 100000.
     */
    private static final double WINDOW_BUFFER_PERCENTAGE = 0.1; // relative to window size
    private static final long DEFAULT_MAX_WAIT_TIME = 30000L;
    private static final String VALUE_STR = " value: ";
    /**
     * Passed to reset, where any time not above zero truncates the whole table rather than
     * deleting by age.
     */
    private static final long CLEAR = -1L;
    /**
     * Bounds both the wait for the in-process lock and the retry duration for the file lock and
     * database open.
     */
    private static final long MAX_WAIT_TIME_MILLIS = DEFAULT_MAX_WAIT_TIME;

    /** The name of the control id container. */
    protected final String _controlIdName;

    /** Directory where the control id database files are stored. */
    private final File _controlIdDir;

    /** Container configuration */
    private final ContainerConfig _containerConfig;

    /** Database connection to control id database. */
    private DBObject _db;

    /** Lock used to coordinate between threads using an instance of this control id. */
    private final ReentrantLock _syncLock = new ReentrantLock(true);

    /**
     * @param baseControlIdDir - Base directory where all control id directories are located.
     * @param controlIdName - Name of control id container.
     */
    public ControlIdImpl(File baseControlIdDir, String controlIdName, ContainerConfig containerConfig) {
        _controlIdName = controlIdName;
        _controlIdDir = new File(baseControlIdDir, _controlIdName);
        _containerConfig = containerConfig;
    }

    /**
     * performs the runnable within a transaction. The transaction is set up and ended around the activities.
     *
     * @param action The action to perform on
     * @param <T>    The action return type
     * @return The value returned by the arg action
     * @throws IOException If anything goes wrong...
     */
    private <T> T performSynchronizedInTransaction(Action<T> action) throws IOException {
        // Synchronize locally so other threads in this JVM queue up behind us.
        try {
            // Waits at most MAX_WAIT_TIME_MILLIS, then fails with an IOException instead of
            // blocking forever.
            boolean gotLock = _syncLock.tryLock(MAX_WAIT_TIME_MILLIS, TimeUnit.MILLISECONDS);

            // If the lock times out the reentrant lock was not able to get control.
            if (!gotLock) {
                throw new IOException("Exceeded maximum time to obtain lock");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted attempting to obtain lock", e);
        }

        // the reentrant lock was obtained.  This lock must be released.
        try {

            // Open the database connection
            beginTransaction();

            // Perform the update
            try {
                // If the action throws, endTransaction still runs and still trims the window. An
                // exception thrown from endTransaction replaces the action's exception.
                return action.perform();
            } finally {
                // close the database connection. This will release the file lock.
                endTransaction();
            }
        } finally {
            // Ensure the reentrant lock is released for other threads.
            _syncLock.unlock();
        }
    }

    /**
     * Begin transaction by obtaining file lock and opening a database connection.
     */
    private void beginTransaction() throws IOException {

        // Reuses a connection that is still open. Otherwise it opens one, which blocks or retries
        // until the file lock is held.
        if (_db == null) {
            try {
                _db = ControlIdStorage.beginTransaction(_controlIdDir, _containerConfig);
            } catch (IOException | SQLException e) {
                throw new IOException("Unable to begin transaction for control id - " + _controlIdName, e);
            }
        }
    }

    /**
     * Ends transaction by committing changes, closing database connection and releasing the file lock.
     */
    private void endTransaction() throws IOException {
        // The finally block closes the database, lock file and file lock even when trimming fails.
        // Clearing _db makes the next operation open a fresh connection.
        try {
            ControlIdStorage.endTransaction(_db);
        } catch (IOException | SQLException e) {
            throw new IOException("Unable to end transaction for control id - " + _controlIdName, e);
        } finally {
            IOUtil.closeQuietly(_db);
            _db = null;
        }
    }

    @Override
    public boolean containsValue(final String value) throws IOException {

        Action<Boolean> action = new Action<Boolean>() {
            @Override
            public Boolean perform() throws IOException {
                return doContainsValue(value);
            }
        };

        return performSynchronizedInTransaction(action);
    }

    private boolean doContainsValue(final String value) throws IOException {

        try {
            return ControlIdStorage.containsControlId(_db, value);
        } catch (SQLException e) {
            throw new IOException("Error checking for control id " + _controlIdName + VALUE_STR + value, e);
        }
    }

    @Override
    public boolean addValueIfNotPresent(final String id) throws IOException {
        // The check and the insert both run inside one transaction under both locks. No other
        // thread or process holding the file lock can insert the same value in between.
        Action<Boolean> action = new Action<Boolean>() {
            @Override
            public Boolean perform() throws IOException {
                boolean wasAlreadyThere = doContainsValue(id);
                if (!wasAlreadyThere) {
                    updateControlId(id);
                }
                return wasAlreadyThere;
            }
        };

        boolean wasAlreadyThere = performSynchronizedInTransaction(action);
        // Inverted, so the result is true only when the value was newly added.
        return !wasAlreadyThere;
    }

    private void updateControlId(final String value) throws IOException {
        try {
            ControlIdStorage.addControlId(_db, value);
        } catch (SQLException e) {
            throw new IOException("Unable to add control id " + _controlIdName + VALUE_STR + value, e);
        }
    }


    @Override
    public boolean removeValue(final String value) throws IOException {
        Action<Boolean> action = new Action<Boolean>() {
            @Override
            public Boolean perform() throws IOException {
                try {
                    // Every row with this value is deleted, duplicates included. The result is
                    // true if at least one row went.
                    return ControlIdStorage.removeControlId(_db, value) > 0;
                } catch (SQLException e) {
                    throw new IOException("Unable to remove control id " + _controlIdName + VALUE_STR + value, e);
                }
            }
        };

        return performSynchronizedInTransaction(action);
    }


    @Override
    public boolean setWindowSizeIfChanged(final int windowSize) throws IOException {

        Action<Boolean> action = new Action<Boolean>() {
            @Override
            public Boolean perform() throws IOException {
                boolean wasChanged;
                // The window size is stored in the lock file, not the database. An empty file
                // yields the default, which is also written back.
                int currentWindowSize = _db.getWindowSize();
                if(currentWindowSize == windowSize) {
                    wasChanged = false;
                } else {
                    if(LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, "Updating window size from " + currentWindowSize + " to " + windowSize);
                    }
                    // The new size takes effect in the same transaction, because endTransaction
                    // trims against it.
                    _db.setWindowSize(windowSize);
                    wasChanged = true;
                }
                return wasChanged;
            }
        };

        return performSynchronizedInTransaction(action);

    }


    @Override
    public long getCount() throws IOException {

        Action<Long> action = new Action<Long>() {
            @Override
            public Long perform() throws IOException {
                try {
                    return ControlIdStorage.getControlIdsCount(_db);
                } catch (SQLException e) {
                    throw new IOException("Error getting control ids count " + _controlIdName, e);
                }
            }
        };

        return performSynchronizedInTransaction(action);
    }

    @Override
    public String getName() {
        return _controlIdName;
    }

    @Override
    public void reset(final long datetime) throws IOException {
        Action<Object> action = new Action<Object>() {
            @Override
            public Object perform() throws IOException {
                try {
                    ControlIdStorage.reset(_db, datetime);
                } catch (SQLException e) {
                    throw new IOException("Error resetting control ids " + _controlIdName, e);
                }
                return null;
            }
        };

        performSynchronizedInTransaction(action);
    }

    @Override
    public void clear() throws IOException {
        // CLEAR makes reset truncate the table.
        reset(CLEAR);
    }

    /**
     * Does not take _syncLock. It closes whatever connection is still held.
     */
    @Override
    public void close() throws IOException {
        IOUtil.closeQuietly(_db);
        _db = null;
    }

    /**
     * Action which be called to perform a control id method.
     */
    interface Action<T> {
        T perform() throws IOException;
    }

    /**
     * Local class to handle storing control id data.
     *
     */
    static class ControlIdStorage {

        //---------------------------------------
        // SQL Statements
        //---------------------------------------
        private static final String CREATE_CONTROLID_TABLE_SQL
                = "CREATE TABLE CONTROLID ( UID BIGINT IDENTITY, " +
                "CTRLID VARCHAR(255) NOT NULL, " +
                "CREATED_TIME BIGINT);";

        /**
         * CREATED_TIME holds epoch milliseconds. reset compares against it.
         */
        private static final String INSERT_CONTROLID_SQL = "INSERT INTO CONTROLID ( CTRLID, CREATED_TIME ) VALUES ( ?, ?);";
        /**
         * The table has no unique constraint on CTRLID, so the count can exceed one.
         */
        private static final String SELECT_CONTROLID_SQL = "SELECT COUNT(*) FROM CONTROLID WHERE CTRLID = ?;";
        private static final String TOTAL_ROWS_SQL = "SELECT COUNT(*) FROM CONTROLID;";
        /**
         * The lowest UID is taken as the oldest row. Trimming relies on UIDs increasing with
         * insertion order.
         */
        private static final String SELECT_FIRST_UID_SQL = "SELECT UID FROM CONTROLID ORDER BY UID LIMIT 1;";
        private static final String SELECT_CONTROLIDS_SQL = "SELECT CTRLID FROM CONTROLID ORDER BY UID";

        private static final String DELETE_CONTROLID_BY_TIME_SQL = "DELETE FROM CONTROLID WHERE CREATED_TIME < ?;";
        /**
         * Upper bound on rows removed by a single DELETE during trimming.
         */
        private static final long DELETE_CONTROLID_LIMIT = 10000;
        // in batches of DELETE_CONTROLID_LIMIT, in case shrinking the window by a huge amount.
        private static final String DELETE_CONTROLID_BY_UID_SQL = "DELETE FROM CONTROLID WHERE UID < ? LIMIT " + DELETE_CONTROLID_LIMIT + ";";
        private static final String DELETE_CONTROLID_BY_CTRLID_SQL = "DELETE FROM CONTROLID WHERE CTRLID = ?;";

        /**
         * Removes every row, used when reset gets a time of zero or less.
         */
        private static final String TRUNCATE_CONTROLID_SQL = "TRUNCATE TABLE CONTROLID;";

        //---------------------------------------
        // Retry/Lock Settings
        //---------------------------------------
        private static final int MAX_RETRIES = 9;
        /**
         * Retries up to MAX_RETRIES times within MAX_WAIT_TIME_MILLIS, using the given per-retry
         * waits. Failures are logged at FINER so normal lock contention stays quiet.
         */
        private static final RetryStrategy RETRY_STRATEGY = new DurationRetry(LOG, MAX_RETRIES, MAX_WAIT_TIME_MILLIS, new int[] {1, 1, 1, 2, 2, 5, 5, 5, 3} ) {
            @Override
            public Level getFailureLogLevel(int retryNumber) {
               return Level.FINER;
            }
        };


        /** Private constructor: static utility class */
        private ControlIdStorage() {
        }

        /**
         * Obtain file lock and open a database connection.
         * 
         * @param file File location to store the db
         * @param containerConfig Container configuration
         * @return DBObject Database object
         */
        @SuppressWarnings("PMD.AvoidFileStream") // must use RAF because not compatible with FileInputStream below.
        protected static DBObject beginTransaction(final File file, final ContainerConfig containerConfig) throws IOException, SQLException {
            // Only the directory's existence decides between create and open. A directory left
            // without database files takes the open path.
            boolean create = !file.exists();
            FileUtil.ensureDir(file);
            // The lock file lives inside the database directory and also stores the window size.
            final File lockFile = new File(file, ".lock");
            // Must use Random Access File because FileInputStream will throw a permission
            // error for files that cannot be modified.
            RandomAccessFile randomAccessLockFile = null;
            EmbeddedDatabase db = null;
            boolean successfullyCreated = false;
            try {
                final RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");  // NOPMD
                randomAccessLockFile = raf;
                // immediately flush it if we just created it so there's no doubt it exists
                if (create) {
                    randomAccessLockFile.getChannel().force(true);
                }

                // tryLock does not block. A lock held elsewhere surfaces as an IOException, which
                // the Retryable retries until the strategy gives up with a RetryException.
                FileLock lock =  (new Retryable<FileLock>(RETRY_STRATEGY) {
                    @Override
                    protected FileLock execute() throws IOException {
                        if(LOG.isLoggable(Level.FINE)) {
                            LOG.fine("Trying to acquire file lock for " + lockFile);
                        }
                        FileLock fileLock = acquireLock(raf);
                        if(LOG.isLoggable(Level.FINE)) {
                            LOG.fine("File lock acquired for " + lockFile); 
                        }
                        return fileLock;
                    }
                    @Override
                    public String toString() {
                        return "Obtain control ID DB lock. " + file.getName();
                    }
                }).call();
                // The database is created or opened only after the file lock is held, so processes
                // never open it concurrently.
                final EmbeddedDatabaseFactory factory = EmbeddedDatabaseFactory.Lookup.getInstance(containerConfig);
                if(create) {
                    // A new database gets its table immediately. Only opening an existing one is
                    // retried.
                    db = factory.create(file);
                    initializeDB(db);
                } else {
                    db = (new Retryable<EmbeddedDatabase>(RETRY_STRATEGY) {
                        @Override
                        protected EmbeddedDatabase execute() throws SQLException {
                            return factory.open(file);
                        }
                        @Override
                        public String toString() {
                            return "Open existing control ID DB. " + file.getName();
                        }
                    }).call();
                }
                db.setTemporary(false);
                // Set last, so any earlier failure closes the database and lock file in the
                // finally block. Closing the file's channel also releases the file lock.
                successfullyCreated = true;
                return new DBObject(randomAccessLockFile, db, lock);
            } catch (RetryException e) {
                // closeable resource is released below
                throw new IOException("Unable to obtain db lock on " + file.getName(), e); //NOPMD
            } finally {
                if(!successfullyCreated) {
                    try {
                        if(db != null) {
                            db.close();
                        }
                    } catch (SQLException e) {
                        LOG.log(Level.INFO, "Error closing control id database from beginTransaction. ", e);
                    }
                    IOUtil.closeQuietly(randomAccessLockFile);
                }
            }
        }

        /**
         * Tolerates null so endTransaction can run even when no connection was opened.
         */
        protected static void endTransaction(final DBObject db) throws SQLException, IOException {
            if(db != null) {
                updateWindow(db);
            }
        }

        /** 
         * Initialize the new database with required table structure and defaults.
         * 
         * @param db Database to initialize
         * @throws SQLException
         */
        protected static void initializeDB(EmbeddedDatabase db) throws SQLException {
            PreparedStatement createTblStmt = null;
            try {
                // Create the table structure.
                createTblStmt = db.getConnection().prepareStatement(CREATE_CONTROLID_TABLE_SQL);
                createTblStmt.execute();
            } finally {
                DBUtil.closeQuietly(createTblStmt);
            }
        }

        /**
         * Obtain database lock on the random access file.
         * 
         * @param file Random access file
         * @return FileLock
         * @throws IOException
         */
        protected static FileLock acquireLock(final RandomAccessFile file) throws IOException {
            // Lock the file
            FileLock lock = file.getChannel().tryLock();
            // tryLock returns null when another process holds the lock. Throwing turns that into a
            // retryable failure.
            if (lock == null) {
               throw new IOException("Could not obtain file lock");
            }
            return lock;
        }

        /**
         * Release locks on the database objects
         * 
         * @param db Database object
         */
        protected static void releaseLock(final DBObject db) {
            IOUtil.closeQuietly(db);
        }

        /**
         * Adds a collection of control ids to the control id database.
         * 
         * @param dbObject Database object
         * @param controlIds Collection of control ids to add.
         * @return always true
         * @throws SQLException
         */
        protected static boolean addControlIds(final DBObject dbObject, final Collection<String> controlIds) throws SQLException {

            // One prepared statement serves every insert. An empty collection inserts nothing and
            // still returns true.
            PreparedStatement insertStatement = null;
            try {
                insertStatement = buildInsertStatement(dbObject);
                // Add each.
                for (String controlId : controlIds) {
                    addControlIdValue(insertStatement, controlId);
                }
                return true;
            } finally {
                DBUtil.closeQuietly(insertStatement);
            }
        }

        /**
         * Adds one control id to the control id database.
         * 
         * @param dbObject Database object
         * @param controlId Control id to add.
         * @return boolean has more results 
         * @throws SQLException
         */
        protected static boolean addControlId(final DBObject dbObject, final String controlId) throws SQLException {
            // Returns JDBC execute()'s result, which is false for an INSERT because it produces no
            // result set.
            PreparedStatement insertStatement = buildInsertStatement(dbObject);
            try {
                return addControlIdValue(insertStatement, controlId);
            } finally {
                DBUtil.closeQuietly(insertStatement);
            }
        }

        protected static boolean addControlIdValue(PreparedStatement insertStatement, final String controlId) throws SQLException {
            insertStatement.setString(1, controlId);
            insertStatement.setLong(2, System.currentTimeMillis());
            return insertStatement.execute();
        }

        private static PreparedStatement buildInsertStatement(DBObject dbObject) throws SQLException {
            return dbObject.getDb().getConnection().prepareStatement(INSERT_CONTROLID_SQL);
        }

        /**
         * Removes one control id from the control id database.
         * 
         * @param controlId The control id to remove.
         * @return row count
         * @throws SQLException
         */
        protected static int removeControlId(final DBObject dbObject, final String controlId) throws SQLException {
            int count;
            PreparedStatement statement = null;
            try {
                statement = dbObject.getDb().getConnection().prepareStatement(DELETE_CONTROLID_BY_CTRLID_SQL);
                statement.setString(1, controlId);
                // Counts all deleted rows, so duplicates of the value add to the count.
                count = statement.executeUpdate();
            } finally {
                DBUtil.closeQuietly(statement);
            }
            return count;
        }

        /**
         * Returns true if the value is in the control id database.
         * 
         * @param dbObject Database object
         * @param controlId Control id to find.
         * @return boolean control id is present in the database
         * @throws SQLException
         */
        protected static boolean containsControlId(final DBObject dbObject, final String controlId) throws SQLException {

            PreparedStatement selectStmt = null;
            ResultSet rs = null;
            try {
                selectStmt = dbObject.getDb().getConnection().prepareStatement(SELECT_CONTROLID_SQL);
                selectStmt.setString(1, controlId);
                rs = selectStmt.executeQuery();
                if (rs.next()) {
                    long count = rs.getLong(1);
                    return count > 0;
                }
            } finally {
                DBUtil.closeQuietly(rs, selectStmt);
            }
            return false;

        }

        /**
         * Returns a batch of control ids from the database starting at offset for max results.
         * 
         * @param dbObject Database object
         * @param offset Results offset
         * @param max Maximum number of results
         * @return List of control ids
         * @throws SQLException
         */
        protected static List<String> getControlIds(final DBObject dbObject, int offset, int max) throws SQLException {
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            // A negative offset is treated as 0. A max below 1 means no limit.
            offset = offset < 0 ? 0 : offset;
            max = max < 1 ? Integer.MAX_VALUE : max;       // indicates all
            List<String> ids = new ArrayList<String>();
            int count;
            try {
                // Scroll-insensitive so that absolute() can position the cursor.
                statement = dbObject.getDb().getConnection().prepareStatement(SELECT_CONTROLIDS_SQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                resultSet = statement.executeQuery();
                // absolute(offset) leaves the cursor on row offset, so next() starts at row
                // offset+1. For example, offset 2 with max 3 returns rows 3 to 5, and offset 0
                // starts at the first row.
                resultSet.absolute(offset);
                for(count = 0; resultSet.next() && count < max; count++) {
                    ids.add(resultSet.getString(1));
                }
            } finally {
                DBUtil.closeQuietly(resultSet, statement);
            }
            return ids;
        }

        /**
         * Returns the number of control ids in the database.
         * 
         * @param dbObject Database object
         * @return Count of control ids
         * @throws SQLException
         */
        protected static long getControlIdsCount(final DBObject dbObject) throws SQLException {
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            long count = 0;
            try {
                statement = dbObject.getDb().getConnection().prepareStatement(TOTAL_ROWS_SQL);
                resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    count = resultSet.getLong(1);
                }
            } finally {
                DBUtil.closeQuietly(resultSet, statement);
            }
            return count;
        }

        /** 
         * Reset the control id datamase, optionally using a time.
         * 
         * @param dbObject Database object
         * @param time Timestamp to use for reset, -1 designates the date is ignored.
         * @throws SQLException
         */
        protected static void reset(final DBObject dbObject, final long time) throws SQLException {
            PreparedStatement stmt = null;
            try {
                // A positive time deletes rows created before it. Zero or a negative time
                // truncates everything.
                if(time > 0) {
                    stmt = dbObject.getDb().getConnection().prepareStatement(DELETE_CONTROLID_BY_TIME_SQL);
                    stmt.setLong(1, time);
                }
                else {
                    stmt = dbObject.getDb().getConnection().prepareStatement(TRUNCATE_CONTROLID_SQL);
                }
                stmt.execute();
            } finally {
                DBUtil.closeQuietly(stmt);
            }
        }

        /**
         * Returns the UID of the first found control id.
         * 
         * @param dbObject Database object
         * @return First row in the table
         * @throws SQLException
         */
        protected static long getFirstUid(final DBObject dbObject) throws SQLException {
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            // Returns 0 when the table is empty.
            long count = 0;
            try {
                statement = dbObject.getDb().getConnection().prepareStatement(SELECT_FIRST_UID_SQL);
                resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    count = resultSet.getLong(1);
                }
            } finally {
                DBUtil.closeQuietly(resultSet, statement);
            }
            return count;
        }

        /**
         * Called from endTransaction.
         * Update (shrink) the window size by removing entries from the database as needed.
         * 
         * @param dbObject Database object
         * @throws SQLException
         */
        protected static void updateWindow(final DBObject dbObject) throws SQLException, IOException {

            // Trimming needs a live connection. A closed or missing one is reported as an
            // IOException.
            if (dbObject == null || dbObject.getDb() == null || dbObject.getDb().getConnection() == null) {
                throw new IOException("Database object no longer valid");
            }

            long count = getControlIdsCount(dbObject);
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                long windowSize = dbObject.getWindowSize();
                // The cast truncates the buffer. A window of 100000 gives 110000, and a window of
                // 5 gives a buffer of 0.
                long windowPlusBuffer = windowSize + (long) (windowSize * WINDOW_BUFFER_PERCENTAGE);
                if (count > windowPlusBuffer) {
                    // Find the first UID
                    long first = getFirstUid(dbObject);
                    // This assumes UIDs are contiguous from first. For example, count 110001,
                    // window 100000 and first 1 give newFirst 10002, so UIDs 1 to 10001 are
                    // deleted and 100000 rows are left. Gaps left by removed values mean fewer
                    // rows are deleted.
                    long newFirst = (count - windowSize) + first;
                    Connection connection = dbObject.getDb().getConnection();
                    stmt = connection.prepareStatement(DELETE_CONTROLID_BY_UID_SQL);
                    stmt.setLong(1, newFirst);
                    
                    // Execute batches since may be a large number of UIDs affected.
                    long rowsToDelete = newFirst - first;
                    // Ceiling division. For example, 10001 rows at 10000 per batch gives 2
                    // batches.
                    long batches = rowsToDelete / DELETE_CONTROLID_LIMIT;
                    if(rowsToDelete % DELETE_CONTROLID_LIMIT != 0) {
                        batches++;
                    }
                    if(LOG.isLoggable(Level.FINE)) {
                        LOG.fine("Deleting UIDs " + first + " to " + (newFirst-1) + " in " + batches + " batches.");
                    }
                    // Each batch deletes at most DELETE_CONTROLID_LIMIT rows below newFirst and
                    // commits on its own, so batches already run stay deleted if a later one
                    // fails.
                    while(batches > 0) {
                        stmt.execute();
                        connection.commit();
                        batches--;
                    }
                }
            } finally {
                DBUtil.closeQuietly(rs, stmt);
            }
        }
    }

    /**
     * DBObject represents the database connection and file lock obtained by an instance
     * of ControlId. A single instance can only reference one database. If the instance is
     * moved to a different account, a new instance of the control id must be used. 
     */
    static class DBObject implements Closeable {

        private static final int DEFAULT_WINDOW_SIZE = 100000;

        /** The lock file used for the database; it also stores the window size. */
        private final RandomAccessFile _raf;

        /** The file lock used for the database. */
        private final FileLock _lock;

        /** Database connection to be used for this lock. */
        private final EmbeddedDatabase _db;

        /** Last attempted window size. */
        private Integer _windowSize;

        public DBObject(RandomAccessFile raf, EmbeddedDatabase db, FileLock lock) {
            _raf = raf;
            _db = db; 
            _lock = lock;
        }

        public RandomAccessFile getRaf() {
            return _raf;
        }

        public EmbeddedDatabase getDb() {
            return _db;
        }

        public int getWindowSize() throws IOException {
            if(_windowSize == null) {
                // Fewer than 4 bytes means no size has been stored yet. Only the first 4 bytes are
                // ever read.
                long size = _raf.length() / 4;   // 4 bytes in an int
                if(size >= 1) {
                    _raf.seek(0);
                    _windowSize = _raf.readInt();
                } else {
                    setWindowSize(DEFAULT_WINDOW_SIZE);
                }
            }
            return _windowSize;
        }

        /**
         * Replaces the file content with the size as a single 4-byte int and forces it to disk
         * before returning.
         */
        public void setWindowSize(int windowSize) throws IOException {
            _windowSize = windowSize;

            // Update the file
            _raf.setLength(0);
            _raf.seek(0);
            _raf.writeInt(_windowSize);
            _raf.getChannel().force(true);
        }

        @Override
        public void close() {
            try {
                if(_db != null) {
                    _db.close();
                }
            } catch (SQLException e) {
                LOG.log(Level.FINE, "Error closing control id database. ", e);
            } finally {
                IOUtil.closeQuietly(_raf);
                try {
                    // Closing the lock file above closes its channel, which already releases the
                    // lock. Checking isOpen avoids calling release on a closed channel.
                    if(_lock != null && _lock.acquiredBy().isOpen()) {
                        _lock.release();
                    }
                } catch (IOException e) {
                    LOG.log(Level.FINE, "Error releasing control id lock. ", e);
                }
            }
        }
    }
}
