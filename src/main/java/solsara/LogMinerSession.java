/*
 * Collects redo log file paths, then in one mining pass loads an optional data dictionary, opens a
 * repository session, reads each file header to sort the files, and streams every file's parsed
 * blocks into a LogMinerCollector that stores records in a LogMinerRepository. State moves from
 * CREATED through FILES_ADDED and MINING to COMPLETED, and CLOSED ends it; files may be added only
 * before mining, and mining needs at least one file. A per-thread map of end SCNs, carried across
 * files in sorted order, turns SCN gaps between files into system records. Warnings about
 * mismatched database names, DBIDs or unsupported charsets are logged once each and appended to
 * the repository. After mining, the query methods read the same repository until close releases
 * it.
 */
package solsara;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a LogMiner session for reading Oracle redo logs.
 */
public class LogMinerSession implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(LogMinerSession.class);

    /** LogFile options */
    public static final int ADD_REPLACE = 1;      // Start fresh file list
    public static final int ADD_APPEND = 2;       // Add to existing list
    public static final int REMOVE = 3;           // Remove file from list

    /** Session state */
    public enum SessionState {
        CREATED,
        FILES_ADDED,
        MINING,
        COMPLETED,
        CLOSED
    }

    /**
     * startMining rejects only CLOSED and MINING, so a COMPLETED session can be mined again;
     * endSession sets COMPLETED from any state except CLOSED.
     */
    private SessionState state = SessionState.CREATED;
    /**
     * Created by the path constructor or lazily in startMining, and set to null by close; the
     * query and count methods check it for null.
     */
    private LogMinerRepository connection;
    /**
     * Replaced on each startMining; while null, stats() returns an empty map.
     */
    private LogMinerCollector miner;
    /**
     * Stays empty unless startMining loads one; an empty dictionary skips the repository update,
     * the charset warnings and the dictionary name check.
     */
    private DataDictionary dictionary = DataDictionary.empty();
    /**
     * Warning texts already reported; reportWarning uses it to drop repeats, and it is never
     * cleared, so a text is reported at most once per session.
     */
    private final Set<String> reportedErrors = new HashSet<>();
    /**
     * Taken from the first file header that yields a name; later files are compared against it.
     */
    private String redoDbName;
    /**
     * Taken from the first file header with a positive DBID; later files are compared against it.
     */
    private Long redoDbid;

    // Mining context
    private ByteOrderCodec redoReader;
    /**
     * Kept in order of addition until readHeaders sorts it in place during startMining.
     */
    private final List<LogFile> logFiles = new ArrayList<>();
    /**
     * Set by startMining before readHeaders and processFile, which both read its continue-on-error
     * flag.
     */
    private LogMinerOptions options;

    public LogMinerSession() {
    }

    public LogMinerSession(String databasePath) throws SQLException {
        // A null path uses the ":memory:" name instead.
        this.connection = new LogMinerRepository(databasePath != null ? databasePath : ":memory:");
    }

    /**
     * Add a log file to the session.
     *
     * @param path path to log file
     * @param options ADD_REPLACE, ADD_APPEND, or REMOVE
     * @throws IOException if the file does not exist
     */
    public void addLogFile(String path, int options) throws IOException {
        if (state == SessionState.CLOSED) {
            throw new IllegalStateException("Session is closed");
        }
        if (state == SessionState.MINING) {
            throw new IllegalStateException("Cannot add files while mining");
        }

        // ADD_REPLACE clears the list before the existence check, so a missing file still leaves
        // the list empty; any option other than ADD_REPLACE or REMOVE appends.
        if (options == ADD_REPLACE) {
            logFiles.clear();
        } else if (options == REMOVE) {
            // Removes every entry whose path string is exactly equal, without checking the file
            // and without changing the state, even if the list becomes empty.
            logFiles.removeIf(f -> f.path.equals(path));
            return;
        }

        // Only existence and size are checked here; the header is read later, during startMining.
        File file = new File(path);
        if (!file.exists()) {
            throw new IOException("Log file not found: " + path);
        }

        LogFile logFile = new LogFile();
        logFile.path = path;
        logFile.size = file.length();
        logFile.status = "ADDED";
        logFiles.add(logFile);

        // Also moves a COMPLETED session back to FILES_ADDED.
        this.state = SessionState.FILES_ADDED;
        LOG.info("Added log file: " + path);
    }

    /**
     * Add a log file, choosing the option automatically.
     * The first file uses ADD_REPLACE, subsequent files use ADD_APPEND.
     */
    public void addLogFileAuto(String path) throws IOException {
        // On an empty list ADD_REPLACE has nothing to clear, so the two choices differ only from
        // the second file on.
        int options = logFiles.isEmpty() ? ADD_REPLACE : ADD_APPEND;
        addLogFile(path, options);
    }

    /**
     * Get the log file paths added to this session.
     */
    public List<String> logFilePaths() {
        // Returns a new list in the current order: insertion order before mining, sorted order
        // after startMining.
        List<String> paths = new ArrayList<>();
        for (LogFile f : logFiles) {
            paths.add(f.path);
        }
        return paths;
    }

    // ==================== Mining ====================

    /**
     * Start mining the redo log files.
     */
    public void startMining() throws SQLException, IOException {
        startMining(new LogMinerOptions());
    }

    /**
     * Start mining with specific options.
     */
    public void startMining(LogMinerOptions options) throws SQLException, IOException {
        if (state == SessionState.CLOSED) {
            throw new IllegalStateException("Session is closed");
        }
        if (state == SessionState.MINING) {
            throw new IllegalStateException("Mining already in progress");
        }
        if (logFiles.isEmpty()) {
            throw new IllegalStateException("No log files added");
        }

        // loadDictionary may write a built dictionary path back into this same options object.
        this.options = options;

        // Create connection if needed
        if (connection == null) {
            // Used only when the session was built without a path; a null name falls back to
            // ":memory:".
            String dbPath = options.getDatabaseName();
            connection = new LogMinerRepository(dbPath != null ? dbPath : ":memory:");
        }

        // Loaded before the repository session starts, and handed to the collector below.
        dictionary = loadDictionary(options);

        // Start session
        long sessionId = connection.startSessionWithOptions(options);
        // Copies the dictionary identity into the repository, then warns about charsets that
        // cannot be decoded; both do nothing with an empty dictionary.
        checkDbName();
        checkCharsets();

        // Initialize miner
        redoReader = new ByteOrderCodec();

        // If version specified in options, set it for interpreter
        if (options.getVersion() > 0) {
            // processFile applies the explicit version again for each file, because each file's
            // header would otherwise set its own.
            redoReader.setVersion(options.getVersion());
        }

        miner = new LogMinerCollector(redoReader, connection, options, dictionary);
        // MINING is set before any file is read, so addLogFile and another startMining are
        // rejected from here on.
        state = SessionState.MINING;

        LOG.info("Started LogMiner session " + sessionId + " with " + logFiles.size() + " log files");

        // Read headers first so the files can be sorted
        readHeaders();

        // Maps thread number to the highest end SCN seen so far; shared by all processFile calls
        // so gap detection spans consecutive files of a thread.
        Map<Integer, Long> lastScnByThread = new HashMap<>();

        // Process each log file
        for (LogFile logFile : logFiles) {
            // A file whose header failed under continue-on-error is still attempted here and fails
            // or succeeds on its own.
            processFile(logFile, lastScnByThread);
        }

        // Flush pending data
        miner.finish();

        // End session
        Map<String, Long> stats = miner.getStatistics();
        // A counter the collector does not report is stored as 0.
        connection.endSession(
            stats.getOrDefault("recordsStored", 0L),
            stats.getOrDefault("transactionsCommitted", 0L));

        state = SessionState.COMPLETED;
        LOG.info("LogMiner session completed: " + stats);
    }

    /**
     * Opens the file again (readHeaders already read its header), sets the codec's byte order and
     * version, registers the file, checks its identity and streams its blocks through
     * RedoLogParser into the collector. Any exception marks the file's status with the message and
     * propagates unless continue-on-error is set; the reader is closed in every case.
     */
    private void processFile(LogFile logFile, Map<Integer, Long> lastScnByThread)
            throws SQLException, IOException {

        LOG.info("Processing log file: " + logFile.path);

        DumpFileReader reader = new DumpFileReader();
        try {
            reader.open(logFile.path);

            // Read header
            RedoLogHeader header = reader.readHeader();

            // Byte order is taken per file, so each file replaces the previous file's setting.
            redoReader.setBigEndian(reader.getByteReader().isBigEndian());

            // Set version from header if not explicitly set
            if (options.getVersion() > 0) {
                redoReader.setVersion(options.getVersion());
            } else {
                redoReader.setVersion(header.getVersionCode());
            }

            // Refreshes the SCN, sequence, thread and time fields from this read, overwriting
            // those stored by readHeaders.
            fillHeaderInfo(logFile, header);

            // Redo identity checks run before the dictionary comparison, and both only warn;
            // neither stops processing.
            checkRedoHeader(header);
            checkDictionaryMatch(header);

            // Register file in repository
            long fileId = connection.addLogFile(
                logFile.path, logFile.size,
                logFile.startScn, logFile.endScn,
                logFile.firstScnText, logFile.nextScnText,
                logFile.sequence, logFile.thread);

            // Update collector with file info
            miner.setScnAndSequence(fileId, logFile.sequence, logFile.thread);
            // Runs before parse(), so any gap record for this thread is emitted ahead of this
            // file's records.
            trimOverlap(logFile, lastScnByThread);

            // Parse blocks
            RedoLogParser parser = new RedoLogParser(redoReader, reader);
            parser.setListener(miner);

            // Each parsed record reaches the collector through the listener set above.
            RedoLogParser.ParseStats stats = parser.parse();

            // Update file status
            connection.updateLogFileStatus(fileId, "PROCESSED",
                stats.blocksProcessed, stats.recordCount);
            logFile.status = "PROCESSED";

            LOG.info("Processed " + logFile.path + ": "
                + stats.blocksProcessed + " blocks, " + stats.recordCount + " records");

        } catch (Exception e) {
            // Status becomes "ERROR: " followed by the exception message.
            logFile.status = "ERROR: " + e.getMessage();
            LOG.warn("Error processing " + logFile.path + ": " + e.getMessage());

            if (!options.isContinueOnError()) {
                // Java's precise rethrow lets a variable typed Exception be thrown here, since the
                // try block can throw only SQLException, IOException or unchecked exceptions.
                throw e;
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Reads every header so the list can be sorted before any file is processed; a failure stops
     * here unless continue-on-error is set, in which case the file keeps zero SCN, thread and
     * sequence values.
     */
    private void readHeaders() throws IOException {
        for (LogFile logFile : logFiles) {
            try {
                readHeader(logFile);
            } catch (Exception e) {
                logFile.status = "ERROR: " + e.getMessage();
                LOG.warn("Error reading log header " + logFile.path + ": " + e.getMessage());
                if (!options.isContinueOnError()) {
                    rethrow(e);
                }
            }
        }
        // Reached only when no header failure was rethrown; files with zero keys sort last.
        sortFiles(logFiles);
    }

    /**
     * Uses its own reader, opened and closed just to read the header.
     */
    private void readHeader(LogFile logFile) {
        DumpFileReader reader = new DumpFileReader();
        try {
            reader.open(logFile.path);
            fillHeaderInfo(logFile, reader.readHeader());
        } finally {
            reader.close();
        }
    }

    private static void fillHeaderInfo(LogFile logFile, RedoLogHeader header) {
        // A missing SCN becomes 0, which sortFiles and trimOverlap treat as unknown.
        logFile.startScn = header.getFirstScn() != null ? header.getFirstScn().getValue() : 0L;
        logFile.endScn = header.getNextScn() != null ? header.getNextScn().getValue() : 0L;
        // The unsigned sequence is cast to int; values above Integer.MAX_VALUE become negative and
        // then sort as unknown.
        logFile.sequence = header.getSequence() != null ? (int) header.getSequence().getUnsignedValue() : 0;
        logFile.thread = header.getThread();
        // A time of 0 or less is stored as null by formatScn.
        logFile.firstScnText = formatScn(header.getFirstTime());
        logFile.nextScnText = formatScn(header.getNextTime());
    }

    /**
     * IOException and unchecked exceptions pass through unchanged; any other checked exception,
     * such as SQLException, is wrapped in an IOException carrying its message and cause.
     */
    private static void rethrow(Exception e) throws IOException {
        if (e instanceof IOException ioException) {
            throw ioException;
        }
        if (e instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        throw new IOException(e.getMessage(), e);
    }

    /**
     * Sorts by start SCN, then thread, then sequence, then path ignoring case, with keys of 0 or
     * less mapped to the maximum so unknown values sort last. Example: start SCNs 500, 0 and 200
     * sort as 200, 500, 0. List.sort is stable, so paths equal ignoring case keep their order.
     */
    static void sortFiles(List<LogFile> files) {
        files.sort(Comparator
            .comparingLong((LogFile f) -> f.startScn > 0 ? f.startScn : Long.MAX_VALUE)
            .thenComparingInt(f -> f.thread > 0 ? f.thread : Integer.MAX_VALUE)
            .thenComparingInt(f -> f.sequence > 0 ? f.sequence : Integer.MAX_VALUE)
            .thenComparing(f -> f.path, String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Emits a system record covering the gap between the thread's previous end SCN and this file's
     * start SCN, then raises the stored end SCN. Example: stored end 1000 and start 1200 emit the
     * range 1000 to 1199; a start of 1000 or below emits nothing. The stored value only grows, and
     * a file with end SCN 0 leaves it unchanged.
     */
    private void trimOverlap(LogFile logFile, Map<Integer, Long> lastScnByThread) {
        if (miner == null || lastScnByThread == null) {
            return;
        }
        Long previousEnd = lastScnByThread.get(logFile.thread);
        if (previousEnd != null && previousEnd > 0 && logFile.startScn > previousEnd) {
            miner.emitSystemRecord(previousEnd, logFile.startScn - 1);
        }
        if (logFile.endScn > 0) {
            long next = Math.max(lastScnByThread.getOrDefault(logFile.thread, 0L), logFile.endScn);
            lastScnByThread.put(logFile.thread, next);
        }
    }

    static String formatScn(long scn) {
        // Returns null for 0 or negative values, so unknown times are stored as null.
        return scn > 0 ? RedoLogHeader.formatTime(scn) : null;
    }

    /**
     * With no dictionary path but SYSTEM data files given, builds a dictionary and stores its path
     * back in the options, so reusing these options loads that file instead of rebuilding. A blank
     * or missing path yields an empty dictionary.
     */
    private DataDictionary loadDictionary(LogMinerOptions options) throws SQLException, IOException {
        String dictionaryPath = options.getDictionaryPath();
        String[] dataFiles = options.getDataFiles();

        if ((dictionaryPath == null || dictionaryPath.isBlank()) && dataFiles.length > 0) {
            dictionaryPath = SqliteDictionaryBuilder.buildDictionary(
                dataFiles, options.isStrict(), options.getDbName());
            options.setDictionaryPath(dictionaryPath);
            LOG.info("Built LogMiner dictionary from SYSTEM DBF files: " + dictionaryPath);
        }

        if (dictionaryPath == null || dictionaryPath.isBlank()) {
            return DataDictionary.empty();
        }

        DataDictionary loaded = DataDictionary.load(dictionaryPath);
        LOG.info("Loaded LogMiner dictionary: " + dictionaryPath);
        return loaded;
    }

    /**
     * Makes no comparison: it copies the dictionary's database name, DBID and both charsets into
     * the repository, and is skipped without a connection or with an empty dictionary.
     */
    private void checkDbName() throws SQLException {
        if (connection == null || dictionary == null || dictionary.isEmpty()) {
            return;
        }
        connection.updateDictionary(
            dictionary.getDatabaseName(), dictionary.getDbid(),
            dictionary.getCharset(), dictionary.getNationalCharset());
    }

    private void checkCharsets() throws SQLException {
        if (dictionary == null || dictionary.isEmpty()) {
            return;
        }
        // The boolean picks ValueDecoder's national or regular support check.
        checkCharset("character set", dictionary.getCharset(), false);
        checkCharset("national character set", dictionary.getNationalCharset(), true);
    }

    private void checkCharset(String label, String charset, boolean national) throws SQLException {
        // A blank charset produces no warning.
        if (charset == null || charset.isBlank()) {
            return;
        }
        if (!isCharsetSupported(charset, national)) {
            reportWarning("Dictionary " + label + " " + charset
                + " is not supported by Java; string decoding uses existing/default charset");
        }
    }

    /**
     * Blank or null counts as supported, so no warning is raised for it.
     */
    static boolean isCharsetSupported(String charset, boolean national) {
        if (charset == null || charset.isBlank()) {
            return true;
        }
        return national ? ValueDecoder.isNationalSupported(charset) : ValueDecoder.isSupported(charset);
    }

    /**
     * Keeps the first known DB_NAME and DBID and warns when a later file differs. The repository
     * is updated whenever this file supplies a value not yet known. Example: a first file with no
     * name and DBID 42 records DBID 42; a second file named DB1 with DBID 42 triggers the update
     * again to fill the name.
     */
    private void checkRedoHeader(RedoLogHeader header) throws SQLException {
        String fileName = normalizeDbName(header.getDatabaseName());
        // A DBID of 0 or less is treated as absent.
        Long fileDbid = header.getDbid() > 0 ? header.getDbid() : null;
        if ((redoDbName == null && fileName != null) || (redoDbid == null && fileDbid != null)) {
            connection.updateRedoSource(fileName, fileDbid);
        }
        if (redoDbName == null) {
            // A null name keeps redoDbName null, so a later file can still set it.
            redoDbName = fileName;
        } else if (fileName != null && !redoDbName.equals(fileName)) {
            reportWarning("Redo DB_NAME " + fileName + " does not match earlier redo DB_NAME "
                + redoDbName + "; verify all redo files belong to the same database");
        }
        if (redoDbid == null) {
            redoDbid = fileDbid;
        } else if (fileDbid != null && !redoDbid.equals(fileDbid)) {
            reportWarning("Redo DBID " + fileDbid + " does not match earlier redo DBID "
                + redoDbid + "; verify all redo files belong to the same incarnation");
        }
    }

    /**
     * Compares the dictionary's DB_NAME with this file's normalized name; an empty dictionary
     * skips the check.
     */
    private void checkDictionaryMatch(RedoLogHeader header) throws SQLException {
        if (dictionary == null || dictionary.isEmpty()) {
            return;
        }
        String mismatch = dictionaryMismatch(dictionary.getDatabaseName(),
            normalizeDbName(header.getDatabaseName()));
        if (mismatch != null) {
            reportWarning(mismatch);
        }
    }

    /**
     * Blank messages and texts already in reportedErrors are dropped; Set.add returns false for a
     * repeat, so each text is logged and appended at most once.
     */
    private void reportWarning(String message) throws SQLException {
        if (message == null || message.isBlank() || !reportedErrors.add(message)) {
            return;
        }
        LOG.warn(message);
        if (connection != null) {
            connection.appendInfo(message);
        }
    }

    /**
     * Returns a warning only when both names are known and differ; a missing name on either side
     * counts as a match.
     */
    static String dictionaryMismatch(String dictionaryDb, String redoDb) {
        String dict = DataDictionary.dbNameOf(dictionaryDb);
        String redo = normalizeDbName(redoDb);
        if (dict == null || redo == null || dict.equals(redo)) {
            return null;
        }
        return "Dictionary DB_NAME " + dict + " does not match redo DB_NAME " + redo
            + "; verify --dictionary/--system-dbf belongs to the same database";
    }

    /**
     * A name equal to one of the isKnownCharset entries is treated as no name, so it is never
     * stored or compared.
     */
    static String normalizeDbName(String value) {
        String dbName = DataDictionary.dbNameOf(value);
        return dbName != null && !isKnownCharset(dbName) ? dbName : null;
    }

    private static boolean isKnownCharset(String value) {
        // Exact, case-sensitive match against fixed four-character values.
        return switch (value) {
                case "AL32", "AL16", "UTF8", "US7A", "WE8M", "EE8M", "CL8M", "AR8M", "IW8M",
                    "JA16", "KO16", "ZHS1", "ZHT1", "TH8T", "VN8M" -> true;
                default -> false;
        };
    }

    /**
     * End the LogMiner session.
     */
    public void endSession() {
        // Commits and sets COMPLETED from any state but CLOSED, even before mining; a commit
        // failure is only logged.
        if (state == SessionState.CLOSED) {
            return;
        }

        try {
            if (connection != null) {
                connection.commit();
            }
        } catch (SQLException e) {
            LOG.warn("Error committing: " + e.getMessage());
        }

        state = SessionState.COMPLETED;
        LOG.info("LogMiner session ended");
    }

    // ==================== Query Operations ====================

    /**
     * Execute a custom SQL query on the mined data.
     */
    public ResultSet query(String sql) throws SQLException {
        // A connection exists before mining only when the path constructor was used; after close
        // it is null.
        if (connection == null) {
            throw new IllegalStateException("Session not started");
        }
        // The SQL text is passed to the repository unchanged.
        return connection.executeQuery(sql);
    }

    /**
     * Execute a parameterized query.
     */
    public ResultSet queryBound(String sql, Object... params) throws SQLException {
        if (connection == null) {
            throw new IllegalStateException("Session not started");
        }
        return connection.query(sql, params);
    }

    /**
     * Get the count of mined records.
     */
    public long count() throws SQLException {
        // A null filter counts all records.
        return connection != null ? connection.countRecords(null) : 0;
    }

    /**
     * Get the count of mined records for an operation type.
     */
    public long countOperation(String operation) throws SQLException {
        // Quotes are doubled so the value stays a single SQL string literal
        return connection != null
            ? connection.countRecords("OPERATION = '" + String.valueOf(operation).replace("'", "''") + "'")
            : 0;
    }

    /**
     * Get the list of operations found.
     */
    public List<String> sqlStatements() throws SQLException {
        // Returns the repository's operation list, or an immutable empty list without a
        // connection.
        return connection != null ? connection.listOperations() : Collections.emptyList();
    }

    /**
     * Get the list of tables as string arrays.
     */
    public List<String[]> resultRows() throws SQLException {
        // Returns the repository's table rows, or an immutable empty list without a connection.
        return connection != null ? connection.listTables() : Collections.emptyList();
    }

    // ==================== State ====================

    /**
     * Get the current session state.
     */
    public SessionState state() {
        return state;
    }

    /**
     * Check if session is complete.
     */
    public boolean isComplete() {
        return state == SessionState.COMPLETED;
    }

    /**
     * Get the repository connection.
     */
    public LogMinerRepository database() {
        return connection;
    }

    /**
     * Get processing statistics.
     */
    public Map<String, Long> stats() {
        // The collector is not cleared by close, so statistics from the last mining run remain
        // readable afterwards.
        return miner != null ? miner.getStatistics() : Collections.emptyMap();
    }

    /**
     * Get the database path where records are stored.
     */
    public String getDatabaseName() {
        // Null after close or before a repository exists.
        return connection != null ? connection.getDbPath() : null;
    }

    /**
     * Get the repository file size, or 0 without a repository.
     */
    public long getTransactionCount() {
        // Returns the repository file size, not a transaction count.
        return connection != null ? connection.getFileSize() : 0;
    }

    // ==================== Cleanup ====================

    /**
     * Close the session and release resources.
     */
    @Override
    public void close() {
        // Repeated calls after the first do nothing.
        if (state == SessionState.CLOSED) {
            return;
        }

        // Commits before the repository is closed.
        endSession();

        if (connection != null) {
            connection.close();
            // Cleared so later queries throw IllegalStateException and the count methods return 0.
            connection = null;
        }

        state = SessionState.CLOSED;
        LOG.info("LogMiner session closed");
    }

    // ==================== Static Factories ====================

    /**
     * Create a session and mine a single log file.
     */
    public static LogMinerSession openSession(String logFilePath) throws SQLException, IOException {
        return openFile(logFilePath, new LogMinerOptions());
    }

    /**
     * Create a session and mine a single log file with options.
     */
    public static LogMinerSession openFile(String logFilePath, LogMinerOptions options)
            throws SQLException, IOException {
        // Built without a repository; startMining creates one from the options' database name.
        LogMinerSession session = new LogMinerSession();
        // A missing file throws here, before any repository exists, so there is nothing to close.
        session.addLogFile(logFilePath, ADD_REPLACE);
        try {
            session.startMining(options);
        } catch (Exception e) {
            // Closes any repository startMining created, then rethrows with the original declared
            // type.
            session.close();
            throw e;
        }
        return session;
    }

    /**
     * Create a session and mine multiple log files.
     */
    public static LogMinerSession openFiles(String... logFilePaths) throws SQLException, IOException {
        return openFiles(new LogMinerOptions(), logFilePaths);
    }

    /**
     * Create a session and mine multiple log files with options.
     */
    public static LogMinerSession openFiles(LogMinerOptions options, String... logFilePaths)
            throws SQLException, IOException {
        LogMinerSession session = new LogMinerSession();
        // The first path replaces the list and the rest append; an empty array adds nothing, so
        // startMining throws and the session is closed.
        for (int i = 0; i < logFilePaths.length; i++) {
            session.addLogFile(logFilePaths[i],
                i == 0 ? ADD_REPLACE : ADD_APPEND);
        }
        try {
            session.startMining(options);
        } catch (Exception e) {
            session.close();
            throw e;
        }
        return session;
    }

    // ==================== Inner Classes ====================

    static class LogFile {
        String path;
        long size;
        /**
         * Start and end SCN are 0 when the header did not supply them.
         */
        long startScn;
        long endScn;
        int sequence;
        int thread;
        /**
         * Formatted header times, null when the time was 0.
         */
        String firstScnText;
        String nextScnText;
        /**
         * Holds "ADDED", "PROCESSED" or "ERROR: " followed by a message.
         */
        String status;
    }
}
