/*
 * Recovers an Oracle database's contents from raw datafiles. The constructors read each file's
 * header block to settle one database version and one database name, register each file's geometry
 * in dataFiles, and pick the system datafile. recoverDatabase and recoverSystemTables then unload
 * the dictionary tables through helper objects. exportSegmentFull follows a segment's extent-map
 * chain and feeds each data block to the shared BlockParser. Most other members forward to those
 * helpers, which were built with this instance and work on its package-private fields; a
 * background sampler thread guarded by a generation counter and per-thread stores for writers,
 * sessions and load settings sit alongside. The order of calls matters: a constructor must succeed
 * (isRecovered), then startCapture must resolve the output paths before either recovery method
 * runs.
 */
package solsara;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructors report bad input by logging and returning early with recoverySucceeded false,
 * not by throwing, so callers must check isRecovered before using the instance. They differ in
 * where block sizes, offsets and versions come from: caller arrays with optional user maps,
 * automatic detection with a forced guess fallback, caller arrays after header validation, or only
 * a dictionary name.
 */
public class DbRecoverer {
    private static final Logger LOG = LoggerFactory.getLogger(DbRecoverer.class);
    /**
     * Each helper receives this instance when it is built and reads and writes the fields below,
     * so all of them share one set of state per recoverer. ddlRunner is the BootstrapLoader that
     * bootstrap generation and DDL writing forward to.
     */
    final DictionaryLoader dictLoader = new DictionaryLoader(this);
    final TableUnloader tableUnloader = new TableUnloader(this);
    final DataStatsReader dataStatsReader = new DataStatsReader(this);
    final StatsCollector statsCollector = new StatsCollector(this);
    final TableScanner tableScanner = new TableScanner(this);
    final BootstrapLoader ddlRunner = new BootstrapLoader(this);

    /**
     * Scratch buffer for one block. Every reader replaces it when the current file's block size
     * differs from its capacity, so its size follows the last file read; the constructors start it
     * at 8192 bytes.
     */
    ByteBuffer dataBuffer;
    /**
     * Set only through setByteOrder, which also pushes the same order to AppConfig and
     * BlockSizeDetector2 so all three agree.
     */
    boolean bigEndian;
    int dbVersion;
    BlockParser blockAnalyzer;
    String columnSeparator;
    String quoteChar;
    /**
     * One FileSettings per registered datafile, in registration order. findDatafileExact returns
     * the first match, so the order decides which entry wins when two share numbers. initDatabase
     * assigns the same list object to AppConfig.dataFiles.
     */
    ArrayList<FileSettings> dataFiles;

    /**
     * Filled only by checkFileVersions, and only for failures that isRecoverableError accepts.
     * Each entry is a bilingual message built by buildErrorMessage; getErrorList hands out this
     * list itself.
     */
    private ArrayList<String> errors = new ArrayList<>();
    /**
     * Set by exportSegmentFull when a segment's datafile cannot be found: the MISSING_FILE marker
     * plus the requested rfile and tablespace numbers, with null and -1 meaning nothing is
     * missing. resetMissingFile restores that empty state.
     */
    private String missingFileName = null;
    private long missingRFile = -1;
    private long missingTsNo = -1;
    private Path dumpPath = null;
    /**
     * The summary, generation, thread and cancel flag are changed together under evidenceLock.
     * samplerGeneration grows on every sampler start, on startCapture and on an abandoned wait. A
     * sampler thread publishes its result only while the generation it started with is still
     * current, so a superseded or late run cannot overwrite a newer summary.
     */
    private volatile SamplingSummary physicalSummary = SamplingSummary.unavailable("Physical sampling has not started.");
    private volatile long samplerGeneration = 0;
    private final Object evidenceLock = new Object();
    private volatile Thread samplerThread = null;
    private volatile java.util.concurrent.atomic.AtomicBoolean samplerCancel = null;
    final ArrayList fileInfos = new ArrayList(16);
    HashSet seenFiles = new HashSet();
    long exportedRows;
    /**
     * Created empty by initDatabase. recoverDatabase unloads it in index ranges, so entries
     * appended by a later load form the next range starting at the previous size.
     */
    LinkedList<BootstrapEntry> dictEntries;
    CsvWriter2 csvWriter;
    boolean writeControlFiles = true;
    boolean csvHeaderMode = false;
    /**
     * recoverDatabase and recoverSystemTables compare sqlitePath with this same text to detect
     * that startCapture has not yet supplied another path.
     */
    public static final String DEFAULT_DB_PATH = "./db/sqlite";
    static final String DEFAULT_DATA_DIR = "./data/data";
    static final String DEFAULT_DB_NAME = "ACMESOFTWARE";
    String currentDbName = null;
    String dataDirPath;
    /** A user-given data file name for the next unloadRange, and its temporary name; null by default. */
    String outputName;
    String tempOutputName;
    String[] lastColumnTypes;
    PendingSchema pendingSchema;
    String sqlitePath;
    final String sqliteDriverClass = "org.sqlite.JDBC";
    String dbFileHeaderPath;
    /**
     * File number of the system datafile chosen by recordRfile. Integer.MAX_VALUE means none has
     * been chosen, so the first candidate is always smaller.
     */
    int minRfileNo = Integer.MAX_VALUE;
    /**
     * Block index at which the chosen system file's header was found; map and forced registrations
     * pass 1. exportSqlite passes it on.
     */
    long headerOffset;
    ScanState scanState;
    String decodeCharset;
    String decodeNcharset;
    String dbCharset;
    String dbNcharset;
    boolean charsetMismatch;
    String ncharsetOverride;
    /**
     * Counts second bootstrap passes in recoverDatabase. initDatabase resets it to 0, which limits
     * the extra pass to once per initialisation.
     */
    int retryCount;
    boolean withoutHeader = false;
    long lastProgressMark;
    /**
     * Block size and byte offset of the chosen system datafile. initDatabase defaults them to 8192
     * and 0, and recordRfile or recordRfileForced overwrite them.
     */
    int blockSizeOverride;
    int dataOffset;
    String sessionOverride = null;
    String[] columnNames = null;
    String partitionName = null;
    String extraInfo = null;
    long exportedRowsCount = 0;
    String lastComment = null;
    boolean recoverySucceeded = false;

    /**
     * Each deprecated static field holds the value most recently set from any thread, while the
     * matching ThreadLocal holds each thread's own value. isBridgeActive and isLoggingActive read
     * only the thread-local flags, so one thread's session does not switch another thread's on.
     */
    @Deprecated
    static OracleTableWriter lastTableWriter;
    @Deprecated
    public static boolean bridgeActive = false;
    private static final ThreadLocal<Boolean> sessionActive = new ThreadLocal();
    private static final ThreadLocal<OracleTableWriter> threadEvidenceStore = new ThreadLocal();
    @Deprecated
    static SessionContext lastSessionContext;
    @Deprecated
    public static boolean loggingEnabled = false;
    private static final ThreadLocal<Boolean> loggingActive = new ThreadLocal();
    private static final ThreadLocal<SessionContext> sessionContextStore = new ThreadLocal();
    long sessionElapsed = 0;
    /**
     * A thread with no value gets a new default from initialValue. A child thread starts with what
     * its parent's copy() returns, or with a new default when the parent holds null, through
     * childValue at thread creation.
     */
    private static final InheritableThreadLocal<TableLoadConfig> tableLoadConfigStore = new InheritableThreadLocal<TableLoadConfig>() {
        protected TableLoadConfig createDefault() {
            return new TableLoadConfig();
        }

        // Plain helper, not an override: it maps a null parent value to a fresh default so
        // childValue never hands a child null.
        protected TableLoadConfig copyOrNew(TableLoadConfig config) {
            return config == null ? new TableLoadConfig() : config.copy();
        }

        @Override
        protected TableLoadConfig childValue(TableLoadConfig parentValue) {
            return copyOrNew(parentValue);
        }

        @Override
        protected TableLoadConfig initialValue() {
            return createDefault();
        }
    };
    /**
     * clearEvidence sets this flag and restoreEvidence clears it; both also drop currentTemplate.
     */
    boolean templateOverride = false;
    ColumnTemplate currentTemplate = null;
    /**
     * Instance writer that getWriterTime prefers over the calling thread's writer. setTableWriter
     * sets both, and startDataBridge and releaseBridge clear both.
     */
    private volatile OracleTableWriter tableWriter;
    /**
     * Stays null until applyDbVersion runs; until then getEffectiveDbVersion falls back to the
     * static AppConfig.DEFAULT_THREAD_CODE.
     */
    private volatile Integer dbVersionOverride;
    long exportedBytes = 0;
    /**
     * Database names read from header bytes by checkFileVersions. Because it is a set, files of
     * one database collapse to one entry; the constructors accept the files only when exactly one
     * name remains, except in user-map mode.
     */
    final Set dbNames = ConcurrentHashMap.newKeySet(4);
    LinkedList tableCandidates = null;
    /**
     * markExtentTablesScanned ORs in 2 and markDictionaryTablesScanned ORs in 1, so after both
     * calls the value is 3.
     */
    int scannedTableFlags = 0;
    boolean scanningFlag = false;
    boolean loadingFlag = false;
    boolean solsaRaFlag = false;
    /**
     * Keyed by datafile path. A non-null tablespaceMap switches probeDataFiles into user-map mode,
     * which then also needs rfileMap, blockSizeMap and offsetMap entries for every path in it. The
     * auto-detecting constructor fills these maps by detection or by guessing.
     */
    HashMap<String, Long> tablespaceMap = null;
    HashMap<String, Integer> rfileMap = null;
    HashMap<String, Integer> blockSizeMap = null;
    HashMap<String, Integer> offsetMap = null;

    public boolean isScanning() {
        return this.scanningFlag;
    }

    public boolean isLoading() {
        return this.loadingFlag;
    }

    public boolean isRecovering() {
        return this.solsaRaFlag;
    }

    /**
     * Throws IllegalArgumentException when BlockParser has no instance for the version;
     * initDatabase turns that into a logged false return. The parser is wired to the row-limit
     * supplier before anyone uses it.
     */
    BlockParser createParser(int version) {
        BlockParser parser = BlockParser.createInstance(version);
        if (parser == null) {
            throw new IllegalArgumentException("Unsupported Oracle DB version: " + version);
        } else {
            this.registerParser(parser);
            return parser;
        }
    }

    /**
     * Must run before checkFileVersions, which orders dataBuffer by bigEndian. In the
     * auto-detecting constructor it also runs before BlockSizeDetector2 detects block sizes and
     * offsets.
     */
    private void setByteOrder(boolean useBigEndian) {
        this.bigEndian = useBigEndian;
        AppConfig.bigEndian = this.bigEndian;
        BlockSizeDetector2.setByteOrder(useBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    void registerParser(BlockParser parser) {
        if (parser != null) {
            // The parser pulls getEffectiveDbVersion on demand through the method reference, so a
            // later setDbVersion reaches an existing parser without registering it again.
            parser.setRowCountSupplier(this::getEffectiveDbVersion);
        }
    }

    /**
     * Resets per-run state to defaults (space separator, double quote, UTF8 and UTF16 decoding,
     * 8192 block size, no header path) and then probes the files. A parser failure returns false
     * before any file is read, which leaves dataFiles new and empty. initDatabaseWithHeaders
     * differs only in its last step, where it registers files from rfile numbers instead of
     * reading headers.
     */
    private boolean initDatabase(String[] paths, int[] blockSizes, int[] offsets, int version) {
        this.dbVersion = version;
        this.columnSeparator = " ";
        this.quoteChar = "\"";
        // Quote char and file list are published to AppConfig for code that reads only the static
        // config. The list is assigned by reference, so files added later by probing appear there
        // too.
        AppConfig.quoteChar = this.quoteChar;
        this.exportedRows = 0L;
        this.dataFiles = new ArrayList(64);
        AppConfig.dataFiles = this.dataFiles;

        try {
            this.blockAnalyzer = this.createParser(this.dbVersion);
        } catch (IllegalArgumentException e) {
            LOG.error("{}", e.getMessage());
            return false;
        }

        this.dictEntries = new LinkedList();
        this.csvWriter = new CsvWriter2();
        this.dbFileHeaderPath = null;
        this.minRfileNo = Integer.MAX_VALUE;
        this.scanState = new ScanState();
        this.decodeCharset = "UTF8";
        this.decodeNcharset = "UTF16";
        this.dbCharset = "";
        this.dbNcharset = "";
        this.charsetMismatch = false;
        this.retryCount = 0;
        this.blockSizeOverride = 8192;
        this.dataOffset = 0;
        this.withoutHeader = false;
        return this.probeDataFiles(paths, blockSizes, offsets);
    }

    private boolean initDatabaseWithHeaders(String[] paths, int[] blockSizes, int[] offsets, int version, int[] rfiles) {
        this.dbVersion = version;
        this.columnSeparator = " ";
        this.quoteChar = "\"";
        AppConfig.quoteChar = this.quoteChar;
        this.exportedRows = 0L;
        this.dataFiles = new ArrayList(64);
        AppConfig.dataFiles = this.dataFiles;

        try {
            this.blockAnalyzer = this.createParser(this.dbVersion);
        } catch (IllegalArgumentException e) {
            LOG.error("{}", e.getMessage());
            return false;
        }

        this.dictEntries = new LinkedList();
        this.csvWriter = new CsvWriter2();
        this.dbFileHeaderPath = null;
        this.minRfileNo = Integer.MAX_VALUE;
        this.scanState = new ScanState();
        this.decodeCharset = "UTF8";
        this.decodeNcharset = "UTF16";
        this.dbCharset = "";
        this.dbNcharset = "";
        this.charsetMismatch = false;
        this.retryCount = 0;
        this.blockSizeOverride = 8192;
        this.dataOffset = 0;
        this.withoutHeader = false;
        return this.registerFileInfos(paths, blockSizes, offsets, rfiles);
    }

    public DbRecoverer(String[] paths, int[] blockSizes, int[] offsets, boolean useBigEndian, HashMap<String, Long> userTablespaceMap, HashMap<String, Integer> userRfileMap, HashMap<String, Integer> userBlockSizeMap, HashMap<String, Integer> userOffsetMap, int userDbVersion) {
        this.sqlitePath = "./db/sqlite";
        this.dataDirPath = "./data/data";
        this.solsaRaFlag = false;
        this.tablespaceMap = userTablespaceMap;
        LOG.error("user defined tablespace map is  {}", userTablespaceMap);
        LOG.error("user defined rfile map is  {}", userRfileMap);
        LOG.error("user defined blockSizeMap map is  {}", userBlockSizeMap);
        LOG.error("user defined offsetMap map is  {}", userOffsetMap);
        LOG.error("user defined db version is {}", userDbVersion);
        this.rfileMap = userRfileMap;
        this.blockSizeMap = userBlockSizeMap;
        this.offsetMap = userOffsetMap;
        this.setByteOrder(useBigEndian);
        this.dataBuffer = ByteBuffer.allocate(8192);
        int[] fileVersions = new int[paths.length];
        // Besides returning the distinct versions, checkFileVersions fills fileVersions per path
        // (0 where no header was read) and dbNames, and the checks below rely on both.
        HashSet versions = this.checkFileVersions(paths, blockSizes, offsets, fileVersions);
        // A user version stands in only when no header gave any version. For example, unreadable
        // headers and userDbVersion 19 give the set {19}.
        if (versions.isEmpty() && userDbVersion > 0) {
            versions.add(userDbVersion);
        }

        // With a user version above 6 and a tablespace map, the header versions are discarded, so
        // mixed headers such as 12 and 19 do not stop the run. Otherwise exactly one distinct
        // version is required, and each file's version is logged on failure.
        if (userDbVersion > 6 && userTablespaceMap != null) {
            versions.clear();
            versions.add(userDbVersion);
            LOG.error("user defined db version is {} tablespace map is {} , now using user defined db version", userDbVersion, userTablespaceMap);
        } else {
            if (versions.size() != 1) {
                this.recoverySucceeded = false;
                versions.clear();
                versions = null;
                int fileCount = fileVersions.length;
                LOG.error("DB file version info:");

                for(int i = 0; i < fileCount; ++i) {
                    LOG.error("File: {}, db version: {}", paths[i], fileVersions[i]);
                }

                return;
            }

            LOG.error("db version is now probing by check file header");
        }

        // ensureDbName adds the default name only when no header supplied one, so the single-name
        // check below then passes with that default.
        ensureDbName(this.dbNames);
        // In user-map mode any number of names is accepted, and the whole set goes to
        // setLicenceKeys.
        if (userDbVersion > 6 && userTablespaceMap != null) {
            LOG.error("user defined db version is {} tablespace map is {} , now using system generate DB_NAME", userDbVersion, userTablespaceMap);
            AppConfig.setLicenceKeys(this.dbNames);
            LOG.error("dbr confirmed DB_NAME is {}", AppConfig.confirmedDbName);
        } else {
            if (this.dbNames.size() != 1) {
                this.recoverySucceeded = false;
                LOG.error("Multi db name found, when user defined db version & tablespace map is empty,  can only have one db name for all db files:");
                Iterator nameIterator = this.dbNames.iterator();

                while(nameIterator.hasNext()) {
                    String name = (String)nameIterator.next();
                    LOG.error("{}", name);
                }

                return;
            }

            AppConfig.setLicenceKeys(this.dbNames);
            LOG.error("dbr confirmed DB_NAME is {}", AppConfig.confirmedDbName);
        }

        int headerVersion = 0;

        // Both branches above leave exactly one element in versions, and the iterator only
        // extracts it.
        try {
            Iterator versionIterator = versions.iterator();
            if (versionIterator.hasNext()) {
                headerVersion = (Integer)versionIterator.next();
            }

            versions.clear();
            versions = null;
            versionIterator = null;
        } catch (Exception e) {
            LOG.error("Unexpected error", e);
        }

        // A user version above 6 wins over the header, even without a tablespace map, in which
        // case the header version only had to be unique. Otherwise a header version below 8 is
        // replaced by 11 before initialisation; for example, 7 becomes 11.
        if (userDbVersion > 6) {
            if (!this.initDatabase(paths, blockSizes, offsets, userDbVersion)) {
                this.recoverySucceeded = false;
                return;
            }

            LOG.error("init datafile using db version as user defined:{}", userDbVersion);
            // AppConfig.dbVersion receives the chosen database version, the same value passed to
            // initDatabase.
            AppConfig.dbVersion = userDbVersion;
        } else {
            if (headerVersion < 8) {
                LOG.error("the version find from datafile header is illegal, now set it as 11");
                headerVersion = 11;
            }

            if (!this.initDatabase(paths, blockSizes, offsets, headerVersion)) {
                this.recoverySucceeded = false;
                return;
            }

            LOG.error("init datafile using db version as  {}", headerVersion);
            AppConfig.dbVersion = headerVersion;
        }

        // Reached only when every check and initDatabase succeeded; each early return above leaves
        // the flag false.
        this.recoverySucceeded = true;
    }

    public DbRecoverer(String[] paths, boolean useBigEndian) throws FileNotFoundException {
        this.sqlitePath = "./db/sqlite";
        this.dataDirPath = "./data/data";
        this.solsaRaFlag = false;
        this.setByteOrder(useBigEndian);
        // Detection runs per path. A path missing from either detected map makes the unboxing in
        // the loops below throw NullPointerException out of the constructor.
        this.blockSizeMap = BlockSizeDetector2.detectBlockSizes(paths);
        this.offsetMap = BlockSizeDetector2.detectOffsets(paths);
        LOG.error("auto detected block size map is {}", this.blockSizeMap);
        LOG.error("auto detected offset map is {}", this.offsetMap);
        this.dataBuffer = ByteBuffer.allocate(8192);
        int[] fileVersions = new int[paths.length];
        int[] blockSizes = new int[paths.length];

        for(int i = 0; i < blockSizes.length; ++i) {
            blockSizes[i] = this.blockSizeMap.get(paths[i]);
        }

        int[] offsets = new int[paths.length];

        for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = this.offsetMap.get(paths[i]);
        }

        HashSet versions = this.checkFileVersions(paths, blockSizes, offsets, fileVersions);
        if (versions.isEmpty()) {
            // no readable file header: guess every map and assume version 12
            int forcedVersion = 12;
            // rfile numbers are guessed per path and tablespace numbers derived from them.
            // registerFileInfos does not read this tablespaceMap: it applies its own
            // rfile-to-tablespace rule, and here the map is stored and logged.
            this.rfileMap = BlockSizeDetector2.guessRfileMap(paths);
            this.tablespaceMap = BlockSizeDetector2.guessTablespaceMap(this.rfileMap);
            int[] rfiles = new int[paths.length];

            for(int i = 0; i < rfiles.length; ++i) {
                rfiles[i] = this.rfileMap.get(paths[i]);
            }

            LOG.error("cannot determine db version from datafile headers; falling back to force guess mode");
            LOG.error("caution: we're using force guess mode to get tablespace map, the map is {}", this.tablespaceMap);
            LOG.error("caution: we're using force guess mode to get rfile map, the map is {}", this.rfileMap);
            LOG.error("caution: we're using force guess mode to get block size map, the map is {}", this.blockSizeMap);
            LOG.error("caution: we're using force guess mode to get offset map, the map is {}", this.offsetMap);
            versions.add(forcedVersion);
            // The forced path skips the single-name check that the header path below applies, and
            // ensureDbName supplies the default when no header gave a name.
            ensureDbName(this.dbNames);
            LOG.error("force mode , db version fixed as {} tablespace map is {} , now using force mode version", forcedVersion, this.tablespaceMap);
            AppConfig.setLicenceKeys(this.dbNames);
            LOG.error("solsara confirmed DB_NAME is {}", AppConfig.confirmedDbName);
            // Header-less registration always returns true, so in practice a failure here comes
            // only from createParser.
            if (!this.initDatabaseWithHeaders(paths, blockSizes, offsets, forcedVersion, rfiles)) {
                this.recoverySucceeded = false;
                return;
            }

            LOG.error("init datafile using db version as user defined:{}", forcedVersion);
            AppConfig.dbVersion = forcedVersion;
            this.recoverySucceeded = true;
            return;
        }

        // Several distinct header versions stop the run, and each path's version (0 where no
        // header was read) is logged.
        if (versions.size() != 1) {
            this.recoverySucceeded = false;
            LOG.error("Multi db name found, when user defined db version & tablespace map is empty,  can only have one db name for all db files:");
            int fileCount = fileVersions.length;
            LOG.error("DB file version info:");

            for(int i = 0; i < fileCount; ++i) {
                LOG.error("File: {}, db version: {}", paths[i], fileVersions[i]);
            }

            return;
        }

        LOG.error("db version is now probing by check file header");
        // Every header that yields a version also adds a name, so dbNames is non-empty here; more
        // than one name stops the run.
        if (this.dbNames.size() != 1) {
            this.recoverySucceeded = false;
            LOG.error("Multi db name found, can only have one db name for all db files:");
            Iterator nameIterator = this.dbNames.iterator();

            while(nameIterator.hasNext()) {
                String name = (String)nameIterator.next();
                LOG.error("{}", name);
            }

            return;
        }

        AppConfig.setLicenceKeys(this.dbNames);
        LOG.error("solsara confirmed DB_NAME is {}", AppConfig.confirmedDbName);
        int headerVersion = 0;

        try {
            Iterator versionIterator = versions.iterator();
            if (versionIterator.hasNext()) {
                headerVersion = (Integer)versionIterator.next();
            }

            versions.clear();
            versions = null;
            versionIterator = null;
        } catch (Exception e) {
            LOG.error("Unexpected error", e);
        }

        // Unlike the user-map constructor, which replaces low versions with 11, this one rejects a
        // header version below 7.
        if (headerVersion < 7) {
            this.recoverySucceeded = false;
            LOG.error("Unsupported Oracle DB version detected from datafile header: {}", headerVersion);
            return;
        }

        if (!this.initDatabase(paths, blockSizes, offsets, headerVersion)) {
            this.recoverySucceeded = false;
            return;
        }

        LOG.error("init datafile using db version as  {}", headerVersion);
        AppConfig.dbVersion = headerVersion;
        this.recoverySucceeded = true;
    }

    /**
     * Each path must pass BlockSizeDetector2.isValidHeader before anything else, and the first
     * failing path ends construction. Block sizes and offsets come from the caller, and there is
     * neither a user map nor a forced fallback.
     */
    public DbRecoverer(String[] dbfPaths, int[] blockSizes, int[] offsets, boolean useBigEndian) throws IOException {
        this.sqlitePath = "./db/sqlite";
        this.dataDirPath = "./data/data";
        this.setByteOrder(useBigEndian);

        for(int i = 0; i < dbfPaths.length; ++i) {
            if (!BlockSizeDetector2.isValidHeader(dbfPaths[i])) {
                LOG.error("file header is not valid, please check the file {}", dbfPaths[i]);
                this.recoverySucceeded = false;
                return;
            }
        }

        this.solsaRaFlag = false;
        this.dataBuffer = ByteBuffer.allocate(8192);
        int[] fileVersions = new int[dbfPaths.length];
        HashSet versions = this.checkFileVersions(dbfPaths, blockSizes, offsets, fileVersions);
        // An empty set fails the same size check, so files with no readable header cannot be
        // recovered through this constructor.
        if (versions.size() != 1) {
            this.recoverySucceeded = false;
            versions.clear();
            versions = null;
            int fileCount = fileVersions.length;
            LOG.error("DB file version info:");

            for(int i = 0; i < fileCount; ++i) {
                LOG.error("File: {}, db version: {}", dbfPaths[i], fileVersions[i]);
            }

            return;
        }

        LOG.error("db version is now probing by check file header");
        if (this.dbNames.size() != 1) {
            this.recoverySucceeded = false;
            LOG.error("Multi db name found, can only have one db name for all db files:");
            Iterator nameIterator = this.dbNames.iterator();

            while(nameIterator.hasNext()) {
                String name = (String)nameIterator.next();
                LOG.error("{}", name);
            }

            return;
        }

        AppConfig.setLicenceKeys(this.dbNames);
        LOG.error("dbr confirmed DB_NAME is {}", AppConfig.confirmedDbName);
        int headerVersion = 0;
        Iterator versionIterator = versions.iterator();
        if (versionIterator.hasNext()) {
            headerVersion = (Integer)versionIterator.next();
        }

        versions.clear();
        versions = null;
        versionIterator = null;
        if (headerVersion < 7) {
            this.recoverySucceeded = false;
            LOG.error("Unsupported Oracle DB version detected from datafile header: {}", headerVersion);
        } else if (!this.initDatabase(dbfPaths, blockSizes, offsets, headerVersion)) {
            this.recoverySucceeded = false;
        } else {
            AppConfig.dbVersion = headerVersion;
            this.recoverySucceeded = true;
        }
    }

    /**
     * Unlike the other constructors, it reads no datafile headers and sets only the two default
     * paths before handing the name to the dictionary loader.
     */
    public DbRecoverer(String dbName) {
        this.sqlitePath = "./db/sqlite";
        this.dataDirPath = "./data/data";
        this.loadDictionaryFrom(dbName);
    }

    /**
     * Changes the given set in place, adding the default name constant only when the set is empty;
     * a set that already has names is left alone.
     */
    static void ensureDbName(Set names) {
        if (names.isEmpty()) {
            names.add("ACMESOFTWARE");
        }

    }

    public boolean isRecovered() {
        return this.recoverySucceeded;
    }

    public boolean exportSqlite(String owner, String tableName) {
        // The sqlitePath passed is whatever startCapture resolved last, or the constructor default
        // if startCapture has not run.
        return SqliteExporter.exportDatabase(this.sqlitePath, this.bigEndian, this.decodeCharset, this.decodeNcharset, this.dataFiles, this.headerOffset, owner, tableName);
    }

    /**
     * Resolves the SQLite and data paths for the name against the confirmed database name and
     * publishes them to AppConfig. It then starts a fresh evidence cycle: any running sampler is
     * signalled to stop, and the generation bump under the lock makes that sampler's eventual
     * result be discarded. Clearing dumpPath keeps an earlier capture's dump path from carrying
     * over.
     */
    public void startCapture(String dbName) {
        PathResolver.ResolvedPaths paths = PathResolver.resolve(dbName, AppConfig.confirmedDbName, "./db/sqlite", "./data/data");
        this.sqlitePath = paths.sqlitePath;
        AppConfig.sqlitePath = this.sqlitePath;
        AppConfig.lastLicenceType = paths.dbName;
        this.dataDirPath = paths.dataDir;
        this.dumpPath = null;
        // cancelSampler reads the volatile fields outside the lock; running it before the
        // generation bump means the old thread is signalled while its fields still point at it.
        this.cancelSampler();
        synchronized(this.evidenceLock) {
            ++this.samplerGeneration;
            this.physicalSummary = SamplingSummary.unavailable("Physical sampling has not started.");
            this.samplerThread = null;
            this.samplerCancel = null;
        }
        AppConfig.dataDirPath = this.dataDirPath;
        this.currentDbName = paths.dbName;
        LOG.error("SQLite DB path: {}", this.sqlitePath);
        LOG.error("Data directory path: {}", this.dataDirPath);
        PathResolver.prepareDataDir(this.dataDirPath);
    }

    public String getSqlitePath() {
        return this.sqlitePath;
    }

    public String getDataDirPath() {
        return this.dataDirPath;
    }

    void setDumpPath(Path dumpPath) {
        this.dumpPath = dumpPath;
    }

    public Path getDumpPath() {
        return this.dumpPath;
    }

    /**
     * Starts a low-priority daemon thread that samples up to targetBudgetBlocks through
     * PhysicalSampler, after signalling any earlier run to stop. The summary reads as sampling at
     * once, and the thread later replaces it with its result, or with an unavailable summary if
     * sampling throws, so sampler failures never reach the caller. Both recovery methods start it
     * with a budget of 10000.
     */
    void getSampleRecords(long targetBudgetBlocks) {
        this.cancelSampler();
        final java.util.concurrent.atomic.AtomicBoolean cancellation = new java.util.concurrent.atomic.AtomicBoolean(false);
        final long generation;
        synchronized (this.evidenceLock) {
            // The generation captured here identifies this run. Any later start, startCapture or
            // abandoned wait increments the counter and so disowns this thread's result.
            generation = ++this.samplerGeneration;
            this.physicalSummary = SamplingSummary.sampling(targetBudgetBlocks);
            this.samplerCancel = cancellation;
            this.samplerThread = null;
        }
        Thread sampler = new Thread(() -> {
            SamplingSummary result;
            try {
                // cancellation::get lets the sampler poll the flag that cancelSampler and
                // awaitSampler set.
                result = PhysicalSampler.sample(this, targetBudgetBlocks, cancellation::get);
            } catch (Throwable e) {
                LOG.warn("Bootstrap physical evidence sampler failed: {}", e.getMessage());
                result = SamplingSummary.unavailable("Physical sampling failed without affecting the recovery operation: " + e.getMessage());
            }
            synchronized (this.evidenceLock) {
                if (this.samplerGeneration == generation) {
                    this.physicalSummary = result;
                    // Clears the thread fields only if they still point at this thread, so a
                    // failed start or a newer run is not undone.
                    if (this.samplerThread == Thread.currentThread()) {
                        this.samplerThread = null;
                        this.samplerCancel = null;
                    }
                }
            }
        }, "SolsaRa bootstrap evidence sampler");
        // As a daemon thread the sampler does not keep the JVM alive at exit, and minimum priority
        // keeps it behind the recovery work.
        sampler.setDaemon(true);
        sampler.setPriority(Thread.MIN_PRIORITY);
        // The thread is recorded before start so that its own final check can find itself. The
        // generation test skips recording if another call superseded this run between the two lock
        // sections.
        synchronized (this.evidenceLock) {
            if (this.samplerGeneration == generation) {
                this.samplerThread = sampler;
            }
        }
        try {
            sampler.start();
        } catch (RuntimeException e) {
            LOG.warn("Bootstrap physical evidence sampler could not be started: {}", e.getMessage());
            synchronized (this.evidenceLock) {
                if (this.samplerThread == sampler) {
                    this.samplerThread = null;
                    this.samplerCancel = null;
                }
                this.physicalSummary = SamplingSummary.unavailable("Physical sampling could not be started; recovery continues normally.");
            }
        }
    }

    /** 有界：取消采样并最多等待 timeoutMs；仍未结束则作废本代采样并返回 */
    void awaitSamplerShort() { awaitSampler(1500L); }
    /**
     * Takes a consistent snapshot of thread, flag and generation under the lock, then waits
     * without holding it, because the sampler's own final section needs the same lock and would
     * otherwise block until the timeout.
     */
    void awaitSampler(long timeoutMs) {
        final Thread sampler;
        final java.util.concurrent.atomic.AtomicBoolean cancellation;
        final long generation;
        synchronized (this.evidenceLock) {
            sampler = this.samplerThread;
            cancellation = this.samplerCancel;
            generation = this.samplerGeneration;
        }
        // With no thread, or one that has already finished, there is nothing to cancel, and its
        // published summary stands.
        if (sampler == null || !sampler.isAlive()) return;
        if (cancellation != null) cancellation.set(true);
        sampler.interrupt();
        boolean interrupted = false;
        try {
            // Thread.join(0) would wait forever, so a zero or negative timeout skips the wait
            // entirely and a live sampler is abandoned at once. awaitSamplerShort waits 1500 ms.
            long deadline = Math.max(0L, timeoutMs);
            if (deadline > 0L) sampler.join(deadline);
        } catch (InterruptedException e) {
            interrupted = true;
        }
        // A sampler still alive after the wait is abandoned by bumping the generation, but only if
        // no other call has already replaced it; its later result then fails the generation test.
        if (sampler.isAlive()) {
            synchronized (this.evidenceLock) {
                if (this.samplerGeneration == generation && this.samplerThread == sampler) {
                    ++this.samplerGeneration;
                    this.samplerThread = null;
                    this.samplerCancel = null;
                    this.physicalSummary = SamplingSummary.unavailable("Physical sampling did not finish before the bootstrap report was generated; recovery processing is unaffected.");
                }
            }
        }
        // An interrupt received while joining is re-asserted on the calling thread instead of
        // being swallowed.
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Only signals: it neither waits nor changes the generation, so callers that need the old
     * result discarded also increment samplerGeneration, as startCapture and getSampleRecords do.
     */
    private void cancelSampler() {
        java.util.concurrent.atomic.AtomicBoolean cancellation = this.samplerCancel;
        if (cancellation != null) cancellation.set(true);
        Thread sampler = this.samplerThread;
        if (sampler != null) sampler.interrupt();
    }

    SamplingSummary getPhysicalSummary() { return this.physicalSummary; }

    public void setWithoutHeader(boolean withoutHeader) {
        this.withoutHeader = withoutHeader;
    }

    /**
     * These path helpers pass dataDirPath to PathResolver, so their results follow the most recent
     * startCapture.
     */
    public String resolveFilePath(String owner, String tableName) {
        return PathResolver.resolveFilePath(this.dataDirPath, owner, tableName);
    }

    public String resolveSubPath(String owner, String tableName) {
        return PathResolver.resolveSubPath(this.dataDirPath, owner, tableName);
    }

    public String resolveTreePath(String owner, String tableName, String partition) {
        return PathResolver.resolveTreePath(this.dataDirPath, owner, tableName, partition);
    }

    public String resolveTreePathLog(String owner, String tableName, String partition) {
        return PathResolver.resolveTreePathLog(this.dataDirPath, owner, tableName, partition);
    }

    public String resolveLogPath(String directory, String fileName) {
        return PathResolver.resolveLogPath(directory, fileName);
    }

    /**
     * Both go through applyDbVersion, which also overwrites the static
     * AppConfig.DEFAULT_THREAD_CODE that any instance without its own override falls back to.
     */
    public void resetDbVersion() {
        this.applyDbVersion(0);
    }

    public void setDbVersion(int version) {
        this.applyDbVersion(version);
    }

    void applyDbVersion(int version) {
        this.dbVersionOverride = version;
        AppConfig.DEFAULT_THREAD_CODE = version;
    }

    /**
     * The result serves as the row limit in exportBlockListFull and as the parser's supplier. A
     * negative value means no limit, and 0 stops export before the first block, because
     * exportedRows >= 0 already holds. With 500, blocks yielding 300 and then 250 rows stop after
     * the second block at 550.
     */
    int getEffectiveDbVersion() {
        Integer version = this.dbVersionOverride;
        return version != null ? version : AppConfig.DEFAULT_THREAD_CODE;
    }

    public void setSessionOverride(String sessionOverride) {
        this.sessionOverride = sessionOverride;
    }

    public void setWriteControlFiles(boolean writeControlFiles) {
        this.writeControlFiles = writeControlFiles;
    }

    public void setCsvHeaderMode(boolean csvHeaderMode) {
        this.csvHeaderMode = csvHeaderMode;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public String[] getTableNames() {
        return this.columnNames;
    }

    public LinkedList getTableCandidates() {
        return this.tableCandidates;
    }

    public String getCurrentDbName() {
        return this.currentDbName;
    }

    public String getSqliteDbName() {
        return PathResolver.getSqliteDbName(AppConfig.confirmedDbName, this.currentDbName);
    }

    public void setWithoutHeaderFlag(boolean withoutHeader) {
        this.withoutHeader = withoutHeader;
    }

    public boolean isWithoutHeader() {
        return this.withoutHeader;
    }

    /**
     * Needs the parser created by initDatabase; before a successful initialisation blockAnalyzer
     * is null and this call throws NullPointerException.
     */
    public void setColumnSeparator(String sep) {
        this.columnSeparator = sep;
        this.blockAnalyzer.setSeparator(sep);
    }

    public void setQuoteChar(String ch) {
        this.quoteChar = ch;
        AppConfig.quoteChar = ch;
        this.blockAnalyzer.setQuote(ch);
    }

    /**
     * Stores the normalized name when ValueDecoder recognises the charset and the given text
     * otherwise, while ValueDecoder itself always receives the given text. The stored name is also
     * copied to AppConfig.lastLicenceOwner.
     */
    public void setDecodeCharset(String charset) {
        String normalized = ValueDecoder.normalizeCharset(charset);
        this.decodeCharset = normalized != null ? normalized : charset;
        ValueDecoder.setCharset(charset);
        AppConfig.lastLicenceOwner = this.decodeCharset;
    }

    public String getCharsetDecode() {
        return this.decodeCharset;
    }

    public String getNcharsetDecode() {
        return this.decodeNcharset;
    }

    public void setNcharsetDecode(String charset) {
        String normalized = ValueDecoder.normalizeCharset(charset);
        this.decodeNcharset = normalized != null ? normalized : charset;
        ValueDecoder.setNcharset(charset);
    }

    /**
     * Only records the override; unlike setNcharsetDecode it does not change ValueDecoder.
     */
    public void setEncodingOverride(String charset) {
        String normalized = ValueDecoder.normalizeCharset(charset);
        this.ncharsetOverride = normalized != null ? normalized : charset;
    }

    /**
     * Both methods drop the current template; they differ only in the templateOverride flag they
     * leave behind.
     */
    public void clearEvidence() {
        this.templateOverride = true;
        this.currentTemplate = null;
    }

    public void restoreEvidence() {
        this.templateOverride = false;
        this.currentTemplate = null;
    }

    public ColumnTemplate getColumnTemplate() {
        return this.currentTemplate;
    }

    // Remembers the SYSTEM datafile (TS# 0, file 1), preferring the lowest relative file number.
    private void recordRfile(FileSettings info, int blockSize, int offset, long headerBlock) {
        if (info.tablespaceNo == 0L && info.rfileNo == 1L) {
            // Trace over candidates with fileNo 5, then 3, then 1, then 2: 5 is taken first, 3
            // replaces it because the minimum is not 1 and 3 < 5, 1 always replaces, and 2 is then
            // ignored. A later file with fileNo 1 still replaces an earlier one.
            if (this.dbFileHeaderPath == null || info.fileNo == 1 || this.minRfileNo != 1 && info.fileNo < this.minRfileNo) {
                this.dbFileHeaderPath = info.name;
                this.blockSizeOverride = blockSize;
                this.dataOffset = offset;
                this.headerOffset = headerBlock;
                this.minRfileNo = info.fileNo;
            }
        }

    }

    /**
     * No file-number preference here: the last tablespace-0 file passed in wins, overriding
     * whatever recordRfile chose for the same or an earlier file.
     */
    private void recordRfileForced(FileSettings info, int blockSize, int offset, long headerBlock) {
        if (info.tablespaceNo == 0L) {
            this.dbFileHeaderPath = info.name;
            this.blockSizeOverride = blockSize;
            this.dataOffset = offset;
            this.headerOffset = headerBlock;
            this.minRfileNo = info.fileNo;
        }
    }

    /**
     * Scans each path block by block from its byte offset until the parser reports block type 11,
     * the file header, or 10 MB have been read. Each header found becomes a FileSettings in
     * dataFiles and a candidate for recordRfile. It returns false if any file throws, or if a file
     * has no header and is not covered by tablespaceMap. User-mapped files are appended at the
     * end.
     */
    private boolean probeDataFiles(String[] paths, int[] blockSizes, int[] offsets) {
        int fileCount = paths.length;
        boolean allFound = true;
        if (this.blockAnalyzer == null) {
            LOG.error("Error in initDBFFiles(). DB block analyzer is not initialized.");
            return false;
        } else {
            for(int i = 0; i < fileCount; ++i) {
                int headerFound = 0;

                try {
                    BlockIo.openFile(paths[i]);
                    long nextBlock = 0L;
                    int blocksRead = 0;
                    int blockSize = blockSizes[i];
                    // The shared buffer is replaced only when this file's block size differs, so
                    // files with equal block sizes reuse one allocation.
                    if (blockSize != this.dataBuffer.capacity()) {
                        this.dataBuffer = null;
                        this.dataBuffer = ByteBuffer.allocate(blockSize);
                    }

                    int offset = offsets[i];

                    while(true) {
                        long blockNo = nextBlock++;
                        // Block positions are blockNo * blockSize + offset; for example, block 3
                        // of an 8192-byte file at offset 0 starts at byte 24576.
                        FileChannel channel = BlockIo.positionAt(blockNo * blockSize + offset);
                        this.dataBuffer.clear();
                        channel.read(this.dataBuffer);
                        // blocksRead doubles as the block address given to the parser and as the
                        // count behind the 10 MB limit below.
                        this.blockAnalyzer.setBlockAddress((long)(blocksRead++));
                        this.blockAnalyzer.setRetry(true);
                        this.blockAnalyzer.openBuffer(this.dataBuffer, this.bigEndian);
                        this.blockAnalyzer.parse();
                        if (this.blockAnalyzer.getBlockType() == 11) {
                            headerFound = 1;
                            FileSettings info = new FileSettings();
                            info.name = paths[i];
                            info.fileNo = this.blockAnalyzer.getFileNumber();
                            info.rfileNo = this.blockAnalyzer.getRelativeFileNo();
                            info.tablespaceNo = this.blockAnalyzer.getTablespaceNo();
                            info.blockSize = blockSize;
                            info.fileOffset = offset;
                            // A file with a readable header that also appears in the user maps is
                            // not added here, so the loop at the end of this method does not add
                            // it twice. Its header still takes part in choosing the system file.
                            if (this.tablespaceMap != null && this.rfileMap.get(info.name) != null && this.tablespaceMap.get(info.name) != null) {
                                LOG.warn("data file: {} may have a good data file header rfile#: {} ts#: {} ; But user has already input RFILE# and TS#, so ignore its header", info.name, this.blockAnalyzer.getRelativeFileNo(), this.blockAnalyzer.getTablespaceNo());
                                this.recordRfile(info, blockSize, offset, nextBlock - 1L);
                            } else {
                                this.dataFiles.add(info);
                                this.recordRfile(info, blockSize, offset, nextBlock - 1L);
                                // Non-system files get the pattern check below, which can still
                                // promote them to the system datafile.
                                if (info.tablespaceNo != 0L || info.rfileNo != 1L) {
                                    LOG.error("TSN is {} RFILE# is {} path is {}", info.tablespaceNo, info.fileNo, info.name);
                                    String rbs = this.blockAnalyzer.reader.hexByteAt(139);
                                    String compatVersion = this.blockAnalyzer.reader.hexWordAt(24);
                                    LOG.error(" KCVFHRBS is {} kccfhcvn is {}", rbs, compatVersion);
                                    // The checks compare the hex text read at two header
                                    // positions. A match makes this file the header source through
                                    // recordRfileForced, whatever its relative file number.
                                    if (compatVersion.startsWith("0C 20") && rbs.startsWith("20")
                                            || compatVersion.startsWith("13 00") && rbs.startsWith("20")
                                            || compatVersion.startsWith("13 ") && rbs.startsWith("20")
                                            || compatVersion.startsWith("12 00") && rbs.startsWith("20")
                                            || compatVersion.startsWith("12 ") && rbs.startsWith("20")
                                            || compatVersion.startsWith("15 ") && rbs.startsWith("20")
                                            || compatVersion.startsWith("17 ") && rbs.startsWith("20")
                                            || compatVersion.startsWith("1A ") && rbs.startsWith("20")
                                            || compatVersion.startsWith("0C 10") && rbs.startsWith("00") && info.tablespaceNo == 0L && info.fileNo < 9) {
                                        LOG.error("find 12cR2 feature PDB system01.dbf path:{} kccfhcvn: {} KCVFHRBS:{}", paths[i], compatVersion, rbs);
                                        this.recordRfileForced(info, blockSize, offset, nextBlock - 1L);
                                    }
                                }
                            }
                            break;
                        }

                        // The 10485760-byte limit with 8192-byte blocks means blocks 0 to 1280,
                        // 1281 reads, before giving up on a file.
                        if (blocksRead * blockSize > 10485760) {
                            LOG.error("SOLSARA:  Warning: scaned 10MB data, couldn't find file header for {}", paths[i]);
                            break;
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Error in initDBFFiles(). {}", e.getMessage());
                    allFound = false;
                }

                // A file without a found header counts as a failure only if the user did not map
                // it; a mapped path is registered from the maps below.
                if (headerFound == 0 && (this.tablespaceMap == null || !this.tablespaceMap.containsKey(paths[i]))) {
                    allFound = false;
                }
            }

            // Every key of tablespaceMap is added, including paths that were not passed in paths.
            // Each key also needs entries in rfileMap, blockSizeMap and offsetMap. These entries
            // go after all header-found files, so findDatafileExact prefers header entries with
            // the same numbers.
            if (this.tablespaceMap != null) {
                Set filePaths = this.tablespaceMap.keySet();
                Iterator pathIterator = filePaths.iterator();

                while(pathIterator.hasNext()) {
                    String filePath = (String)pathIterator.next();
                    FileSettings info = new FileSettings();
                    info.name = filePath;
                    // The user map gives one number per file, which is stored both in fileNo and
                    // in rfileNo.
                    info.fileNo = this.rfileMap.get(filePath);
                    info.rfileNo = (long)this.rfileMap.get(filePath);
                    info.tablespaceNo = this.tablespaceMap.get(filePath);
                    info.blockSize = this.blockSizeMap.get(filePath);
                    info.fileOffset = this.offsetMap.get(filePath);
                    LOG.error("filePath {} dbfInfo.rFileNO: {} tablespaceNO:  {}", info.name, info.rfileNo, info.tablespaceNo);
                    this.dataFiles.add(info);
                    // Map entries have no scanned header block, so 1 is passed as the header
                    // block.
                    this.recordRfile(info, info.blockSize, info.fileOffset, 1L);
                }
            }

            return allFound;
        }
    }

    /**
     * Forced guess mode: files are registered without reading headers, and the tablespace number
     * is derived from rfile. The mapping is 1→0, 2→1, 3→2, 4→4, and from 5 up rfile+1, so rfile 7
     * gets tablespace 8. Any other rfile leaves tablespaceNo at its FileSettings default. It always
     * returns true.
     */
    private boolean registerFileInfos(String[] filePaths, int[] blockSizes, int[] offsets, int[] rfiles) {
        int fileCount = filePaths.length;

        for(int i = 0; i < fileCount; ++i) {
            FileSettings info = new FileSettings();
            info.name = filePaths[i];
            info.fileNo = rfiles[i];
            info.rfileNo = (long)rfiles[i];
            if (info.rfileNo == 1L) {
                info.tablespaceNo = 0L;
            }

            if (info.rfileNo == 2L) {
                info.tablespaceNo = 1L;
            }

            if (info.rfileNo == 3L) {
                info.tablespaceNo = 2L;
            }

            if (info.rfileNo == 4L) {
                info.tablespaceNo = 4L;
            }

            if (info.rfileNo >= 5L) {
                info.tablespaceNo = info.rfileNo + 1L;
            }

            info.blockSize = blockSizes[i];
            info.fileOffset = offsets[i];
            this.dataFiles.add(info);
            // An rfile of 1 is mapped to tablespace 0, so it becomes a system-file candidate;
            // among several, the recordRfile rules on fileNo decide.
            this.recordRfile(info, info.blockSize, info.fileOffset, 1L);
        }

        return true;
    }

    /**
     * Returns the distinct versions and, as side effects, fills versions[i] per path, dbNames,
     * AppConfig.fileEndOffsets and errors. A path that fails to open or read leaves versions[i] at
     * 0 and adds nothing to the set.
     */
    private HashSet checkFileVersions(String[] filePaths, int[] blockSizes, int[] offsets, int[] versions) {
        int fileCount = filePaths.length;
        HexUtil.printSection("Analyzing Data Files (" + fileCount + " files)");
        BlockReader3 reader = new BlockReader3();
        HashSet foundVersions = new HashSet();
        // The byte order is set before the reader binds the buffer, and it is set again whenever
        // the buffer is replaced below, because a new ByteBuffer starts big-endian.
        if (this.bigEndian) {
            this.dataBuffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            this.dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        reader.setBuffer(this.dataBuffer);
        boolean asmInitialized = false;
        StringBuilder nameBuilder = new StringBuilder(24);

        fileLoop:
        for(int i = 0; i < fileCount; ++i) {
            try {
                // Paths starting with '+' go through BlockIo.initAsmAccess, called once before the
                // first such path; these paths also get no end offset below.
                if (!asmInitialized && filePaths[i].startsWith("+")) {
                    asmInitialized = true;
                    BlockIo.initAsmAccess();
                }

                BlockIo.openFile(filePaths[i]);
                long nextBlock = 0L;
                int blocksRead = 0;
                int blockSize = blockSizes[i];
                if (blockSize != this.dataBuffer.capacity()) {
                    this.dataBuffer = null;
                    this.dataBuffer = ByteBuffer.allocate(blockSize);
                    if (this.bigEndian) {
                        this.dataBuffer.order(ByteOrder.BIG_ENDIAN);
                    } else {
                        this.dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    }

                    reader.setBuffer(this.dataBuffer);
                }

                int offset = offsets[i];

                // Same 10 MB budget as probeDataFiles: blocksRead rises after each non-header
                // block, so 8192-byte blocks allow 1281 reads.
                do {
                    long blockNo = nextBlock++;
                    FileChannel channel = BlockIo.positionAt(blockNo * blockSize + offset);
                    this.dataBuffer.clear();
                    channel.read(this.dataBuffer);
                    // A first byte of 11 marks the header block here, matching block type 11 in
                    // probeDataFiles.
                    if (reader.byteAt(0) == 11) {
                        long softwareValue = reader.uint32At(20);
                        String softwareVersion = reader.hexWordAt(20);
                        String compatVersion = reader.hexWordAt(24);
                        String tsNo = reader.hexWordAt(332);
                        String rfileNo = reader.hexWordAt(368);
                        // The version is the first two hex digits parsed base 16: from the
                        // compatibility word when the 32-bit software value is 0, otherwise from
                        // the software word. For example, "0C 20 00 00" gives 0x0C = 12.
                        if (softwareValue == 0L) {
                            try {
                                versions[i] = Integer.parseInt(compatVersion.substring(0, 2), 16);
                                foundVersions.add(versions[i]);
                            } catch (NumberFormatException e) {
                                LOG.error("Error to get db compatibility version for db file: {}", filePaths[i]);
                            }
                        } else {
                            try {
                                versions[i] = Integer.parseInt(softwareVersion.substring(0, 2), 16);
                                foundVersions.add(versions[i]);
                            } catch (NumberFormatException e) {
                                LOG.error("Error to get db software version for db file: {}", filePaths[i]);
                            }
                        }

                        if (!filePaths[i].startsWith("+")) {
                            // End offset = the 32-bit count at byte 44 times the block size plus
                            // the offset; 12800 blocks of 8192 bytes at offset 0 give 104857600.
                            AppConfig.fileEndOffsets.put(filePaths[i], reader.uint32At(44) * blockSize + offset);
                        }

                        // These labels are appended after the version is parsed and serve only the
                        // log line below.
                        if ("0B 10 00 00".equals(compatVersion)) {
                            compatVersion = compatVersion + " 11gR1";
                        } else if ("0B 20 00 00".equals(compatVersion)) {
                            compatVersion = compatVersion + " 11gR2";
                        } else if ("0C 10 00 00".equals(compatVersion)) {
                            compatVersion = compatVersion + " 12cR1";
                        } else if ("0C 20 00 00".equals(compatVersion)) {
                            compatVersion = compatVersion + " 12cR2";
                        } else if (compatVersion.startsWith("12 ")) {
                            compatVersion = compatVersion + " 18c";
                        } else if (compatVersion.startsWith("13 ")) {
                            compatVersion = compatVersion + " 19c";
                        } else if (compatVersion.startsWith("15 ")) {
                            compatVersion = compatVersion + " 21c";
                        } else if (compatVersion.startsWith("17 ")) {
                            compatVersion = compatVersion + " 23ai";
                        } else if (compatVersion.startsWith("1A ")) {
                            compatVersion = compatVersion + " 26c";
                        }

                        nameBuilder.setLength(0);

                        // The name is read from bytes 32 to 39 and stops at the first zero byte,
                        // so it has at most eight characters.
                        for(int j = 0; j < 8; ++j) {
                            int ch = reader.byteAt(32 + j);
                            if (ch == 0) {
                                break;
                            }

                            nameBuilder.append((char)ch);
                        }

                        String dbName = nameBuilder.toString();
                        this.dbNames.add(dbName);
                        StringBuilder line = new StringBuilder();
                        line.append(String.format("│  %-40s", filePaths[i]));
                        LOG.info("{}", line.toString());
                        line.setLength(0);
                        line.append(String.format("│    DB: %-8s │ Ver: %-12s │ TS: %-5s │ File: %-5s │ Blocks: %,d", dbName, compatVersion, tsNo, rfileNo, reader.uint32At(44)));
                        LOG.info("{}", line.toString());
                        // Jumping to the next file skips the 10 MB warning, which is reached only
                        // when no header was found.
                        continue fileLoop;
                    }

                    ++blocksRead;
                } while (blocksRead * blockSize <= 10485760);

                LOG.error("DBR:  Warning: scaned 10MB data, couldn't find file header for {}", filePaths[i]);
            } catch (Exception e) {
                String message = e.getMessage();
                LOG.error("Error in checkDBFFilesVersion(). {}", message);
                // Only failures accepted by isRecoverableError reach the error list; other
                // exceptions are just logged.
                if (this.isRecoverableError(e, message)) {
                    String errorMessage = this.buildErrorMessage(filePaths[i], message);
                    this.errors.add(errorMessage);
                    LOG.error(">>> {}", errorMessage);
                }
            }
        }

        return foundVersions;
    }

    public void clearSampler() {
        StorageCleaner.clearSampler();
    }

    public String getErrorPath() {
        return this.dbFileHeaderPath;
    }

    /**
     * Sets both the deprecated static flag and this thread's flag, and clears both writer slots so
     * a writer from an earlier session is not reused.
     */
    public void startDataBridge() {
        bridgeActive = true;
        sessionActive.set(Boolean.TRUE);
        this.tableWriter = null;
        setThreadTableWriter((OracleTableWriter)null);
    }

    public static boolean isBridgeActive() {
        return Boolean.TRUE.equals(sessionActive.get());
    }

    public static OracleTableWriter getThreadTableWriter() {
        return threadEvidenceStore.get();
    }

    /**
     * A null writer removes the thread's entry instead of storing null; the static lastTableWriter
     * mirrors whatever was passed, including null.
     */
    static void setThreadTableWriter(OracleTableWriter writer) {
        if (writer == null) {
            threadEvidenceStore.remove();
        } else {
            threadEvidenceStore.set(writer);
        }

        lastTableWriter = writer;
    }

    void setTableWriter(OracleTableWriter writer) {
        this.tableWriter = writer;
        setThreadTableWriter(writer);
    }

    public static TableLoadConfig getThreadLoadConfig() {
        return tableLoadConfigStore.get();
    }

    static void clearLoadConfig() {
        tableLoadConfigStore.remove();
    }

    public void releaseBridge() {
        bridgeActive = false;
        sessionActive.remove();
        this.tableWriter = null;
        setThreadTableWriter((OracleTableWriter)null);
    }

    /**
     * Clears any earlier thread session and the stored elapsed time so getEvidenceTime starts from
     * zero.
     */
    public void startLoggingSession() {
        loggingEnabled = true;
        loggingActive.set(Boolean.TRUE);
        setThreadSession((SessionContext)null);
        this.sessionElapsed = 0L;
    }

    public static boolean isLoggingActive() {
        return Boolean.TRUE.equals(loggingActive.get());
    }

    static SessionContext getThreadSession() {
        return sessionContextStore.get();
    }

    static void setThreadSession(SessionContext ctx) {
        if (ctx == null) {
            sessionContextStore.remove();
        } else {
            sessionContextStore.set(ctx);
        }

        lastSessionContext = ctx;
    }

    /**
     * The elapsed time is captured before the thread session is cleared, so getEvidenceTime can
     * still report it after the session ends.
     */
    public void stopLoggingSession() {
        loggingEnabled = false;
        loggingActive.remove();
        SessionContext session = getThreadSession();
        if (session != null) {
            this.sessionElapsed = ContextTimer.elapsed(session);
        }

        setThreadSession((SessionContext)null);
    }

    public long getEvidenceTime() {
        // Passes the thread's current session together with the elapsed time stored when the last
        // session stopped.
        return ContextTimer.elapsedOr(getThreadSession(), this.sessionElapsed);
    }

    public long getWriterTime() {
        // Passes the instance writer when set, otherwise the calling thread's writer, together
        // with exportedBytes.
        return ContextTimer.elapsedOr(this.tableWriter != null ? this.tableWriter : getThreadTableWriter(), this.exportedBytes);
    }

    public long getExportedBytes() {
        return this.exportedBytes;
    }

    /**
     * Runs the bootstrap-driven dictionary recovery. It generates and parses the bootstrap file,
     * writes and verifies dict.ddl, unloads the dictionary entries and loads them, then unloads
     * PROPS$ to learn the database character sets. After that it adds sixteen more SYS tables,
     * regenerates the DDL and unloads only the new entries, and finishes by loading the remaining
     * data and charset settings. Any step returning false ends the method with false, except the
     * PROPS$ unload and the final range unload, whose failures are only logged or ignored.
     */
    public boolean recoverDatabase(String dbName) {
        // In the code shown here only startCapture assigns another sqlitePath, so this check
        // requires a startCapture that resolved to a non-default path.
        if (this.sqlitePath.equalsIgnoreCase("./db/sqlite")) {
            LOG.error("Please specify the db name first");
            return false;
        } else {
            this.getSampleRecords(10000L);
            // dictEntries is created only by initDatabase and initDatabaseWithHeaders, so this
            // method needs an instance whose constructor reached one of them.
            this.dictEntries.clear();
            this.clearCatalog();
            this.clearTableCatalogs();
            this.unloadDictionary();
            this.initSubsystems();
            if (!this.loadBootstrapFile(dbName)) {
                return false;
            } else {
                HexUtil.printSection("Bootstrap Phase");
                HexUtil.printUnloaded("BOOTSTRAP$.dat", (int)this.exportedRows);
                HexUtil.printStep("Parsing Bootstrap$ contents...");
                if (!this.loadBootstrapDefinitions()) {
                    return false;
                } else {
                    HexUtil.printStep("Generating dict.ddl for Oracle " + this.dbVersion);
                    if (!this.writeAllDdl()) {
                        return false;
                    } else if (!this.verifyAllObjects()) {
                        return false;
                    } else {
                        HexUtil.printStep("Running @dict.ddl to unload dictionary tables...");
                        // The first range covers every entry from the bootstrap, index 0 up to the
                        // current size.
                        if (!this.unloadRange(0, this.dictEntries.size())) {
                            return false;
                        } else if (!this.loadDictionary()) {
                            return false;
                        } else {
                            String[] propsTables = new String[]{"PROPS$"};
                            String[] propsOwners = new String[]{"sys"};
                            // Entries appended by loadTablePair start at this index, so the
                            // following unloadRange covers exactly the single PROPS$ entry.
                            int entryCount = this.dictEntries.size();
                            if (!this.loadTablePair(propsOwners, propsTables)) {
                                LOG.error("SOLSARA:  Error: cannot get Oracle db basic information, like character encoding, program exit");
                                return false;
                            } else {
                                int propsTableCount = 1;
                                if (!this.unloadRange(entryCount, propsTableCount)) {
                                    LOG.error("SOLSARA:  Error: cannot generate file sys.props$, program exit");
                                }

                                this.resetDictionaryCache();
                                // The second pass runs only when charsetMismatch is false and
                                // retryCount was 0. Because of short-circuiting, retryCount rises
                                // only when charsetMismatch is false, so after one pass the check
                                // fails until initDatabase resets the counter.
                                if (!this.charsetMismatch && this.retryCount++ == 0) {
                                    HexUtil.printNotice("Re-processing due to character set mismatch...");
                                    this.dictEntries.clear();
                                    this.clearCatalog();
                                    this.clearTableCatalogs();
                                    if (!this.loadBootstrapFile(dbName)) {
                                        return false;
                                    }

                                    HexUtil.printUnloaded("BOOTSTRAP$.dat", (int)this.exportedRows);
                                    HexUtil.printStep("Parsing Bootstrap$ contents...");
                                    if (!this.loadBootstrapDefinitions()) {
                                        return false;
                                    }

                                    HexUtil.printStep("Generating dict.ddl for Oracle " + this.dbVersion);
                                    if (!this.writeAllDdl()) {
                                        return false;
                                    }

                                    if (!this.verifyAllObjects()) {
                                        return false;
                                    }

                                    HexUtil.printStep("Running @dict.ddl to unload dictionary tables...");
                                    if (!this.unloadRange(0, this.dictEntries.size())) {
                                        return false;
                                    }

                                    if (!this.loadDictionary()) {
                                        return false;
                                    }

                                    entryCount = this.dictEntries.size();
                                    if (!this.loadTablePair(propsOwners, propsTables)) {
                                        LOG.error("SOLSARA:  Error: cannot get Oracle db basic information, like character encoding, program exit");
                                        return false;
                                    }

                                    propsTableCount = 1;
                                    if (!this.unloadRange(entryCount, propsTableCount)) {
                                        LOG.error("SOLSARA:  Error: cannot generate file sys.props$, program exit");
                                    }

                                    this.resetDictionaryCache();
                                }

                                // Owners and tables are parallel arrays of sixteen entries each;
                                // the owner at an index belongs to the table at the same index.
                                String[] extraTables = new String[]{"TABPART$", "INDPART$", "TABCOMPART$", "INDCOMPART$", "TABSUBPART$", "INDSUBPART$", "IND$", "ICOL$", "LOB$", "COLTYPE$", "TYPE$", "COLLECTION$", "ATTRIBUTE$", "LOBFRAG$", "LOBCOMPPART$", "TS$"};
                                String[] extraOwners = new String[]{"sys", "sys", "sys", "sys", "sys", "sys", "sys", "sys", "sys", "sys", "sys", "sys", "sys", "sys", "sys", "sys"};
                                entryCount = this.dictEntries.size();
                                if (!this.loadTablesWith(extraOwners, extraTables, true)) {
                                    return false;
                                } else {
                                    HexUtil.printNotice("Recreating file \"dict.ddl\"");
                                    HexUtil.printStep("Generating dict.ddl for Oracle " + this.dbVersion);
                                    if (!this.writeAllDdl()) {
                                        return false;
                                    } else if (!this.verifyAllObjects()) {
                                        return false;
                                    } else {
                                        HexUtil.printStep("Running @dict.ddl to unload dictionary tables...");
                                        // Unloads only the entries loadTablesWith appended, from
                                        // the saved size to the end; the result is not checked.
                                        this.unloadRange(entryCount, this.dictEntries.size() - entryCount);
                                        HexUtil.printSection("Loading Additional Data");
                                        this.loadSchemaData();
                                        this.ensureDictionaryLoaded();
                                        this.loadAdditionalData();
                                        this.loadCharsetInfo();
                                        this.loadCharsetConfig();
                                        HexUtil.printSection("Character Set Configuration");
                                        HexUtil.printDetail("DB Charset:        " + this.dbCharset);
                                        HexUtil.printDetail("DB NCharset:       " + this.dbNcharset);
                                        HexUtil.printDetail("Decode Charset:    " + this.decodeCharset);
                                        HexUtil.printDetail("Decode NCharset:   " + this.decodeNcharset);
                                        LOG.error("Database character set is {}", this.dbCharset);
                                        LOG.error("Database national character set is {}", this.dbNcharset);
                                        LOG.error("Current character set for decoding is {}", this.decodeCharset);
                                        LOG.error("Current national character set for decoding is {}", this.decodeNcharset);
                                        // ResultWriter receives this whole instance, so the
                                        // charset fields printed above are set before it runs.
                                        ResultWriter.writeResults(this);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Recovers the core dictionary tables without the bootstrap path: it scans the datafiles, then
     * locates each SYS table by the object number in ./config/solsara-oracle.conf (or a built-in
     * default) and writes it under ./manual/ with a fixed column list. The ./manual/ directory is
     * prepared before the sqlitePath check, so an existing one is renamed even when the method
     * then returns false.
     */
    public boolean recoverSystemTables() {
        String manualDir = "./manual/";
        File manualFile = new File(manualDir);
        if (manualFile.exists() && manualFile.isDirectory()) {
            // An existing manual directory is renamed with a timestamp suffix and a new empty one
            // created, so earlier output is kept rather than overwritten; a failed rename is only
            // logged.
            if (manualFile.renameTo(new File("./manual_" + HexUtil.timestamp() + "/"))) {
                LOG.error("manual directory renamed.");
            } else {
                LOG.error("manual directory rename failed.");
            }

            (new File(manualDir)).mkdirs();
        } else {
            manualFile.mkdirs();
        }

        if (this.sqlitePath.equalsIgnoreCase("./db/sqlite")) {
            LOG.error("Please specify the db name first");
            return false;
        } else {
            this.getSampleRecords(10000L);
            HexUtil.printSection("Preparing Scan");
            this.dictEntries.clear();
            this.clearCatalog();
            this.clearTableCatalogs();
            this.unloadDictionary();
            this.initSubsystems();
            // The full scan and the extent scan come first; the unloads below locate tables
            // through getTableRowCount.
            this.scanWithCallback(true, null);
            HexUtil.printSection("Extent Scanning");
            this.scanExtentsFrom((Long)null);
            HexUtil.printSection("Unloading System Tables");
            BufferedInputStream configStream = null;
            Properties config = new Properties();

            // If the config file is missing or unreadable, the Properties stay empty and every
            // lookup below falls back to its default.
            try {
                configStream = new BufferedInputStream(new FileInputStream("./config/solsara-oracle.conf"), 8192);
                config.load(configStream);
            } catch (Exception e) {
                LOG.error("Error to load {}, msg: {}", "solsara-oracle.conf", e.getMessage());
            } finally {
                if (configStream != null) {
                    try {
                        configStream.close();
                    } catch (Exception e) {
                    }
                }

            }

            // strictMode is static, so this switch stays on for every instance until markDictionaryTablesScanned
            // clears it.
            AppConfig.strictMode = true;
            long propsObj = Long.parseLong(config.getProperty("props", "98"));
            // The value from getTableRowCount is passed on as the segment header argument, and a
            // negative value skips that table.
            long propsHeader = this.getTableRowCount(propsObj, 0);
            if (propsHeader >= 0L) {
                this.generateSegmentTemplate(propsHeader, propsObj, 0, manualDir + "sys.props$.dat", (String)null, false, new String[]{"NAME", "VALUE$", "COMMENT$"}, new String[]{"VARCHAR2", "VARCHAR2", "VARCHAR2"}, (String)null);
                LOG.error("sys.prop$ unload done.");
                this.resetDictionaryCache();
            } else {
                LOG.error("sys.prop$ doesn't exist.");
            }

            long objObj = Long.parseLong(config.getProperty("obj", "18"));
            long objHeader = this.getTableRowCount(objObj, 0);
            if (objHeader >= 0L) {
                this.generateSegmentTemplate(objHeader, objObj, 0, manualDir + "sys.obj$.dat", (String)null, false, new String[]{"OBJ#", "DATAOBJ#", "OWNER#", "NAME", "NAMESPACE", "SUBNAME", "TYPE#", "CTIME", "MTIME", "STIME", "STATUS", "REMOTEOWNER", "LINKNAME", "FLAGS", "OID$", "SPARE1", "SPARE2", "SPARE3", "SPARE4", "SPARE5", "SPARE6"}, new String[]{"NUMBER", "NUMBER", "NUMBER", "VARCHAR2", "NUMBER", "VARCHAR2", "NUMBER", "DATE", "DATE", "DATE", "NUMBER", "VARCHAR2", "VARCHAR2", "NUMBER", "raw", "NUMBER", "NUMBER", "NUMBER", "VARCHAR2", "VARCHAR2", "DATE"}, (String)null);
                LOG.error("sys.obj$ unload done.");
            } else {
                LOG.error("sys.obj$ doesn't exist.");
            }

            // cluster table settings are written as "<cluster obj#>_<table# in cluster>"
            String tabSpec = config.getProperty("tab", "2_1");
            // Clustered tables are given as "<object number>_<table number>"; "2_1" gives tabObj 2
            // and tabNo 1. A value without '_' makes substring(0, -1) throw
            // StringIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException;
            // neither is caught here.
            int tabSep = tabSpec.indexOf("_");
            int tabNo = Integer.parseInt(tabSpec.substring(tabSep + 1));
            long tabObj = Long.parseLong(tabSpec.substring(0, tabSep));
            long tabHeader = this.getTableRowCount(tabObj, tabNo);
            if (tabHeader >= 0L) {
                this.generateSegmentTemplate(tabHeader, tabObj, tabNo, manualDir + "sys.tab$.dat", (String)null, true,
                    new String[]{"OBJ#", "DATAOBJ#", "TS#", "FILE#", "BLOCK#", "BOBJ#", "TAB#", "COLS", "CLUCOLS", "PCTFREE$", "PCTUSED$", "INITRANS", "MAXTRANS", "FLAGS", "AUDIT$", "ROWCNT", "BLKCNT", "EMPCNT", "AVGSPC", "CHNCNT", "AVGRLN", "AVGSPC_FLB", "FLBCNT", "ANALYZETIME", "SAMPLESIZE", "DEGREE", "INSTANCES", "INTCOLS", "KERNELCOLS", "PROPERTY", "TRIGFLAG", "SPARE1", "SPARE2", "SPARE3", "SPARE4", "SPARE5", "SPARE6"},
                    new String[]{"number", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "VARCHAR2", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "DATE", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "IGNORE", "IGNORE", "IGNORE", "IGNORE", "IGNORE", "IGNORE"}, (String)null);
                LOG.error("sys.tab$ unload done.");
            } else {
                LOG.error("sys.tab$ doesn't exist.");
            }

            String colSpec = config.getProperty("col", "2_5");
            int colSep = colSpec.indexOf("_");
            int colNo = Integer.parseInt(colSpec.substring(colSep + 1));
            long colObj = Long.parseLong(colSpec.substring(0, colSep));
            long colHeader = this.getTableRowCount(colObj, colNo);
            if (colHeader >= 0L) {
                this.generateSegmentTemplate(colHeader, colObj, colNo, manualDir + "sys.col$.dat", (String)null, true,
                    new String[]{"OBJ#", "COL#", "SEGCOL#", "SEGCOLLENGTH", "OFFSET", "NAME", "TYPE#", "LENGTH", "FIXEDSTORAGE", "PRECISION#", "SCALE", "NULL$", "DEFLENGTH", "SPARE6", "INTCOL#", "PROPERTY", "CHARSETID", "CHARSETFORM", "SPARE1", "SPARE2", "SPARE3", "SPARE4", "SPARE5", "DEFAULT$"},
                    new String[]{"number", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "VARCHAR2", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "DATE", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "VARCHAR2", "VARCHAR2", "IGNORE"}, (String)null);
                LOG.error("sys.col$ unload done.");
            } else {
                LOG.error("sys.col$ doesn't exist.");
            }

            String userSpec = config.getProperty("user", "10_1");
            int userSep = userSpec.indexOf("_");
            int userNo = Integer.parseInt(userSpec.substring(userSep + 1));
            long userObj = Long.parseLong(userSpec.substring(0, userSep));
            long userHeader = this.getTableRowCount(userObj, userNo);
            if (userHeader >= 0L) {
                this.generateSegmentTemplate(userHeader, userObj, userNo, manualDir + "sys.user$.dat", (String)null, true, new String[]{"USER#", "NAME", "TYPE#", "PASSWORD", "DATATS#", "TEMPTS#", "CTIME", "PTIME", "EXPTIME", "LTIME", "RESOURCE$", "AUDIT$", "DEFROLE", "DEFGRP#", "DEFGRP_SEQ#", "ASTATUS", "LCOUNT", "DEFSCHCLASS", "EXT_USERNAME", "SPARE1", "SPARE2", "SPARE3", "SPARE4", "SPARE5", "SPARE6"}, new String[]{"NUMBER", "VARCHAR2", "NUMBER", "VARCHAR2", "NUMBER", "NUMBER", "DATE", "DATE", "DATE", "DATE", "NUMBER", "VARCHAR2", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "VARCHAR2", "VARCHAR2", "NUMBER", "NUMBER", "NUMBER", "VARCHAR2", "VARCHAR2", "DATE"}, (String)null);
                LOG.error("sys.user$ unload done.");
            } else {
                LOG.error("sys.user$ doesn't exist.");
            }

            // The dictionary is loaded after the five core tables and before the partition, LOB
            // and index tables are unloaded.
            this.loadDictionary();
            HexUtil.printSection("Loading Additional Data");
            long tabpartObj = Long.parseLong(config.getProperty("tabpart", "591"));
            long tabpartHeader = this.getTableRowCount(tabpartObj, 0);
            if (tabpartHeader >= 0L) {
                this.generateSegmentTemplate(tabpartHeader, tabpartObj, 0, manualDir + "sys.tabpart$.dat", (String)null, false, new String[]{"OBJ#", "DATAOBJ#", "BO#", "PART#", "HIBOUNDLEN", "BHIBOUNDVAL", "TS#", "FILE#", "BLOCK#", "PCTFREE$", "PCTUSED$", "INITRANS", "MAXTRANS", "FLAGS", "ANALYZETIME", "SAMPLESIZE", "ROWCNT", "BLKCNT", "EMPCNT", "AVGSPC", "CHNCNT", "AVGRLN", "SPARE1", "SPARE2", "SPARE3", "HIBOUNDVAL"}, new String[]{"NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "BLOB", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "DATE", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "LONG"}, (String)null);
                LOG.error("sys.tabpart$ unload done.");
            } else {
                LOG.error("sys.tabpart$ doesn't exist.");
            }

            long tabsubpartObj = Long.parseLong(config.getProperty("tabsubpart", "603"));
            long tabsubpartHeader = this.getTableRowCount(tabsubpartObj, 0);
            if (tabsubpartHeader >= 0L) {
                this.generateSegmentTemplate(tabsubpartHeader, tabsubpartObj, 0, manualDir + "sys.tabsubpart$.dat", (String)null, false, new String[]{"OBJ#", "DATAOBJ#", "POBJ#", "SUBPART#", "FLAGS", "TS#", "FILE#", "BLOCK#", "PCTFREE$", "PCTUSED$", "INITRANS", "MAXTRANS", "ANALYZETIME", "SAMPLESIZE", "ROWCNT", "BLKCNT", "EMPCNT", "AVGSPC", "CHNCNT", "AVGRLN", "SPARE1", "SPARE2", "SPARE3", "HIBOUNDLEN", "BHIBOUNDVAL", "HIBOUNDVAL"}, new String[]{"NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "DATE", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "BLOB", "LONG"}, (String)null);
                LOG.error("sys.tabsubpart$ unload done.");
            } else {
                LOG.error("sys.tabsubpart$ doesn't exist.");
            }

            String lobSpec = config.getProperty("lob", "2_6");
            int lobSep = lobSpec.indexOf("_");
            int lobNo = Integer.parseInt(lobSpec.substring(lobSep + 1));
            long lobObj = Long.parseLong(lobSpec.substring(0, lobSep));
            long lobHeader = this.getTableRowCount(lobObj, lobNo);
            if (lobHeader >= 0L) {
                this.generateSegmentTemplate(lobHeader, lobObj, lobNo, manualDir + "sys.lob$.dat", (String)null, true, new String[]{"OBJ#", "COL#", "INTCOL#", "LOBJ#", "PART#", "IND#", "TS#", "FILE#", "BLOCK#", "CHUNK", "PCTVERSION$", "FLAGS", "PROPERTY", "RETENTION", "FREEPOOLS", "SPARE1", "SPARE2", "SPARE3"}, new String[]{"NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "VARCHAR2"}, (String)null);
                LOG.error("sys.lob$ unload done.");
            } else {
                LOG.error("sys.lob$ doesn't exist.");
            }

            String indSpec = config.getProperty("ind", "2_3");
            int indSep = indSpec.indexOf("_");
            int indNo = Integer.parseInt(indSpec.substring(indSep + 1));
            long indObj = Long.parseLong(indSpec.substring(0, indSep));
            long indHeader = this.getTableRowCount(indObj, indNo);
            if (indHeader >= 0L) {
                this.generateSegmentTemplate(indHeader, indObj, indNo, manualDir + "sys.ind$.dat", (String)null, true, new String[]{"BO#", "OBJ#", "DATAOBJ#", "TS#", "FILE#", "BLOCK#", "INDMETHOD#", "COLS", "PCTFREE$", "INITRANS", "MAXTRANS", "PCTTHRES$", "TYPE#", "FLAGS", "PROPERTY", "BLEVEL", "LEAFCNT", "DISTKEY", "LBLKKEY", "DBLKKEY", "CLUFAC", "ANALYZETIME", "SAMPLESIZE", "ROWCNT", "INTCOLS", "DEGREE", "INSTANCES", "TRUNCCNT", "SPARE1", "SPARE2", "SPARE3", "SPARE4", "SPARE5", "SPARE6"}, new String[]{"NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "DATE", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "IGNORE", "IGNORE", "IGNORE"}, (String)null);
                LOG.error("sys.ind$ unload done.");
            } else {
                LOG.error("sys.ind$ doesn't exist.");
            }

            long lobfragObj = Long.parseLong(config.getProperty("lobfrag", "624"));
            long lobfragHeader = this.getTableRowCount(lobfragObj, 0);
            if (lobfragHeader >= 0L) {
                this.generateSegmentTemplate(lobfragHeader, lobfragObj, 0, manualDir + "sys.lobfrag$.dat", (String)null, false, new String[]{"FRAGOBJ#", "PARENTOBJ#", "TABFRAGOBJ#", "INDFRAGOBJ#", "FRAG#", "FRAGTYPE$", "TS#", "FILE#", "BLOCK#", "CHUNK", "PCTVERSION$", "FRAGFLAGS", "FRAGPRO", "SPARE1", "SPARE2", "SPARE3"}, new String[]{"NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "VARCHAR2", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER"}, (String)null);
                LOG.error("sys.lobfrag$ unload done.");
            } else {
                LOG.error("sys.lobfrag$ doesn't exist.");
            }

            long indpartObj = Long.parseLong(config.getProperty("indpart", "596"));
            long indpartHeader = this.getTableRowCount(indpartObj, 0);
            if (indpartHeader >= 0L) {
                this.generateSegmentTemplate(indpartHeader, indpartObj, 0, manualDir + "sys.indpart$.dat", (String)null, false, new String[]{"OBJ#", "DATAOBJ#", "BO#", "PART#", "HIBOUNDLEN", "BHIBOUNDVAL", "FLAGS", "TS#", "FILE#", "BLOCK#", "PCTFREE$", "PCTTHRES$", "INITRANS", "MAXTRANS", "ANALYZETIME", "SAMPLESIZE", "ROWCNT", "BLEVEL", "LEAFCNT", "DISTKEY", "LBLKKEY", "DBLKKEY", "CLUFAC", "SPARE1", "SPARE2", "SPARE3", "INCLCOL", "HIBOUNDVAL"}, new String[]{"NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "BLOB", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "DATE", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "LONG"}, (String)null);
                LOG.error("sys.indpart$ unload done.");
            } else {
                LOG.error("sys.indpart$ doesn't exist.");
            }

            long indsubpartObj = Long.parseLong(config.getProperty("indsubpart", "608"));
            long indsubpartHeader = this.getTableRowCount(indsubpartObj, 0);
            if (indsubpartHeader >= 0L) {
                this.generateSegmentTemplate(indsubpartHeader, indsubpartObj, 0, manualDir + "sys.indsubpart$.dat", (String)null, false, new String[]{"OBJ#", "DATAOBJ#", "POBJ#", "SUBPART#", "FLAGS", "TS#", "FILE#", "BLOCK#", "PCTFREE$", "INITRANS", "MAXTRANS", "ANALYZETIME", "SAMPLESIZE", "ROWCNT", "BLEVEL", "LEAFCNT", "DISTKEY", "LBLKKEY", "DBLKKEY", "CLUFAC", "SPARE1", "SPARE2", "SPARE3", "HIBOUNDLEN", "BHIBOUNDVAL", "HIBOUNDVAL"}, new String[]{"NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "DATE", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "NUMBER", "BLOB", "LONG"}, (String)null);
                LOG.error("sys.indsubpart$ unload done.");
            } else {
                LOG.error("sys.indsubpart$ doesn't exist.");
            }

            // Finishes exactly like recoverDatabase: load schema and remaining data, read the
            // charset settings, then write the results.
            this.loadSchemaData();
            this.ensureDictionaryLoaded();
            this.loadAdditionalData();
            this.loadCharsetInfo();
            this.loadCharsetConfig();
            HexUtil.printSection("Character Set Configuration");
            HexUtil.printDetail("DB Charset:        " + this.dbCharset);
            HexUtil.printDetail("DB NCharset:       " + this.dbNcharset);
            HexUtil.printDetail("Decode Charset:    " + this.decodeCharset);
            HexUtil.printDetail("Decode NCharset:   " + this.decodeNcharset);
            LOG.error("Database character set is {}", this.dbCharset);
            LOG.error("Database national character set is {}", this.dbNcharset);
            LOG.error("Current character set for decoding is {}", this.decodeCharset);
            LOG.error("Current national character set for decoding is {}", this.decodeNcharset);
            ResultWriter.writeResults(this);
            return true;
        }
    }

    /**
     * Like the one-line methods further below, these forward to a helper built with this instance;
     * the state they read and change lives in this class's fields.
     */
    private void loadSchemaData() { this.dictLoader.loadSchemaData(); }
    private void loadCharsetConfig() { this.dictLoader.loadCharsetConfig(); }
    private void unloadDictionary() { this.dictLoader.unloadDictionary(); }

    void initSubsystems() { ddlRunner.initTemplates(); }
    boolean loadBootstrapFile(String dbName) { return ddlRunner.generateBootstrapFile(dbName); }
    String readHeaderRdb(String dbf, FileChannel ch, String outputDir) throws Exception { return ddlRunner.readHeaderRdb(dbf, ch, outputDir); }

    /**
     * Lookup in three stages. First an exact match on file number (rfileNo) and tablespace
     * (tablespaceNo), then file number alone, and for file number 0 the tablespace alone and then the
     * first registered file. null is returned, and logged, only when all of these fail.
     */
    FileSettings findDatafileExact(long rfile, long tsNo) {
        int fileCount = this.dataFiles.size();

        int i;
        FileSettings info;
        // Each stage scans dataFiles in order, so when entries share numbers the earliest
        // registered one wins.
        for(i = 0; i < fileCount; ++i) {
            info = (FileSettings)this.dataFiles.get(i);
            if (info.rfileNo == rfile && info.tablespaceNo == tsNo) {
                return info;
            }
        }

        LOG.debug("Cannot find exact dbf file with rfile={} tsNO={}, trying fallback.", rfile, tsNo);

        for(i = 0; i < fileCount; ++i) {
            info = (FileSettings)this.dataFiles.get(i);
            if (info.rfileNo == rfile) {
                LOG.debug("Found dbf file by rfile only, rfile={} requested tsNO={} actual tsNO={}", rfile, tsNo, info.tablespaceNo);
                return info;
            }
        }

        if (rfile == 0L) {
            for(i = 0; i < fileCount; ++i) {
                info = (FileSettings)this.dataFiles.get(i);
                if (info.tablespaceNo == tsNo) {
                    LOG.debug("Oracle 23ai PDB fallback: using file with rfile={} for tsNO={}", info.rfileNo, tsNo);
                    return info;
                }
            }

            if (fileCount > 0) {
                info = (FileSettings)this.dataFiles.get(0);
                LOG.debug("Oracle 23ai PDB fallback: using first available file rfile={} tsNO={}", info.rfileNo, info.tablespaceNo);
                return info;
            }
        }

        LOG.error("Cannot find dbf file with rfile={} tsNO={}", rfile, tsNo);
        return null;
    }

    /**
     * Exact rfile and tablespace match only, without fallbacks or logging; null means no
     * registered file has both numbers.
     */
    private FileSettings findDatafileQuiet(long rfile, long tsNo) {
        int fileCount = this.dataFiles.size();

        for(int i = 0; i < fileCount; ++i) {
            FileSettings info = (FileSettings)this.dataFiles.get(i);
            if (info.rfileNo == rfile && info.tablespaceNo == tsNo) {
                return info;
            }
        }

        return null;
    }

    /**
     * The shorter overloads fill defaults and all end in exportBlockListFull: useDataObj false,
     * row-range id 0 with file -1, and flagMax 0.
     */
    void exportBlockList(ArrayList blockList, long rfile, long tsNo, long objId, ColumnTemplate template, FileChannel channel, String hwmAddress, CsvWriter2 csvWriter, boolean scanOnly, int flagA, int fileBlockSize, int fileOffset, String dbfPath) {
        this.exportBlockListRows(blockList, rfile, tsNo, objId, template, channel, hwmAddress, csvWriter, scanOnly, flagA, fileBlockSize, fileOffset, dbfPath, false);
    }

    void exportBlockListRows(ArrayList blockList, long rfile, long tsNo, long objId, ColumnTemplate template, FileChannel channel, String hwmAddress, CsvWriter2 csvWriter, boolean scanOnly, int flagA, int fileBlockSize, int fileOffset, String dbfPath, boolean useDataObj) {
        this.exportBlockListRange(blockList, rfile, tsNo, objId, template, channel, hwmAddress, csvWriter, scanOnly, flagA, fileBlockSize, fileOffset, dbfPath, useDataObj, 0, -1L);
    }

    void exportBlockListRange(ArrayList blockList, long rfile, long tsNo, long objId, ColumnTemplate template, FileChannel channel, String hwmAddress, CsvWriter2 csvWriter, boolean scanOnly, int flagA, int fileBlockSize, int fileOffset, String dbfPath, boolean useDataObj, int rdba2ObjectId, long rdba2RelativeFileNo) {
        this.exportBlockListFull(blockList, rfile, tsNo, objId, template, channel, hwmAddress, csvWriter, scanOnly, flagA, fileBlockSize, fileOffset, dbfPath, useDataObj, rdba2ObjectId, rdba2RelativeFileNo, 0);
    }

    /**
     * Reads every block of every extent in blockList, sets up the shared parser for each block and
     * adds its recovered rows to exportedRows. Extents on rfile use the given path and geometry;
     * others are looked up by rfile and tablespace. A block's error is logged and that block
     * skipped. Each extent stops early when the row limit is reached or the parsed block's address
     * equals hwmAddress.
     */
    void exportBlockListFull(ArrayList blockList, long rfile, long tsNo, long objId, ColumnTemplate template, FileChannel channel, String hwmAddress, CsvWriter2 csvWriter, boolean scanOnly, int flagA, int fileBlockSize, int fileOffset, String dbfPath, boolean useDataObj, int rdba2ObjectId, long rdba2RelativeFileNo, int flagMax) {
        int extentCount = blockList.size();
        long blockNo = -1L;
        // The relative file number 1024 marks a big file, and the parser is told so for every
        // block.
        boolean bigFile = rfile == 1024L;

        for(int i = 0; i < extentCount; ++i) {
            int limit = this.getEffectiveDbVersion();
            // The inner loops break only out of their extent, so this check at the top of each
            // extent is what ends the whole list once the limit is reached.
            if (limit >= 0 && this.exportedRows >= (long)limit) {
                break;
            }

            // Each extent Record carries its relative file in state, its first block in length and
            // its block count in timestamp.
            Record extent = (Record)blockList.get(i);
            int extentRfile = extent.state;
            // An extent with file 0 is treated as belonging to the requested rfile whenever rfile
            // is positive.
            if (extentRfile == 0 && rfile > 0L) {
                extentRfile = (int)rfile;
            }

            if (extentRfile == rfile) {
                blockNo = extent.length;
                long blockCount = extent.timestamp;
                if (this.dataBuffer.capacity() != fileBlockSize) {
                    this.dataBuffer = null;
                    this.dataBuffer = ByteBuffer.allocate(fileBlockSize);
                }

                // Blocks are read from blockNo * fileBlockSize + fileOffset; an extent starting at
                // block 128 with 8 blocks of 8192 bytes at offset 0 covers bytes 1048576 to
                // 1114111.
                for(int j = 0; j < blockCount; ++j) {
                    try {
                        BlockIo.readBlock(dbfPath, this.dataBuffer, blockNo * fileBlockSize + fileOffset, fileBlockSize);
                        this.blockAnalyzer.setBlockAddress(blockNo);
                        this.blockAnalyzer.openBuffer(this.dataBuffer, this.bigEndian);
                        // Chain scanning and the row range are enabled only when useDataObj is
                        // true; otherwise the parser gets no row range here.
                        if (useDataObj) {
                            this.blockAnalyzer.enableChainScan();
                            this.blockAnalyzer.setRowRange(rdba2ObjectId, rdba2RelativeFileNo, flagMax);
                        }

                        this.blockAnalyzer.setTargetBlock(objId);
                        this.blockAnalyzer.setColumnTemplate(template);
                        this.blockAnalyzer.setOutput(csvWriter);
                        this.blockAnalyzer.setFullRowMode(scanOnly);
                        if (flagA > 0) {
                            this.blockAnalyzer.setColumnLimit(flagA);
                        }

                        this.blockAnalyzer.setDbfList(this.dataFiles);
                        this.blockAnalyzer.setRelativeFile(extentRfile);
                        this.blockAnalyzer.setChannel(channel, dbfPath);
                        this.blockAnalyzer.setTablespaceId(tsNo);
                        this.blockAnalyzer.setRowChained(bigFile);
                        this.blockAnalyzer.parse();
                        this.exportedRows += this.blockAnalyzer.getRecoveredRows();
                        limit = this.getEffectiveDbVersion();
                        if (limit >= 0 && this.exportedRows >= (long)limit) {
                            break;
                        }

                        if (this.exportedRows - this.lastProgressMark >= 10000L) {
                            this.lastProgressMark = this.exportedRows;
                        }

                        // The high-water address is compared as text, ignoring case, and the block
                        // that matches is still parsed before the extent stops.
                        String currentAddress = this.blockAnalyzer.getRdbaText();
                        if (currentAddress.equalsIgnoreCase(hwmAddress)) {
                            break;
                        }

                        ++blockNo;
                    } catch (Exception e) {
                        LOG.error("Unexpected error", e);
                        LOG.error("Error in exportTableData: {}   RFile# {} Block# {}", e.getMessage(), rfile, blockNo);
                        ++blockNo;
                    }
                }
            } else {
                // An extent on another file is resolved by its own rfile with the segment's
                // tablespace, and that file's block size and offset replace the given ones.
                FileSettings fileInfo = this.findDatafileExact(extentRfile, tsNo);
                if (fileInfo != null) {
                    try {
                        blockNo = extent.length;
                        long blockCount = extent.timestamp;
                        FileChannel fileChannel = BlockIo.openFile(fileInfo.name);
                        int blockSize = fileInfo.blockSize;
                        int offset = fileInfo.fileOffset;
                        if (blockSize != this.dataBuffer.capacity()) {
                            this.dataBuffer = null;
                            this.dataBuffer = ByteBuffer.allocate(blockSize);
                        }

                        String filePath = fileInfo.name;

                        for(int j = 0; j < blockCount; ++j) {
                            try {
                                BlockIo.readBlock(filePath, this.dataBuffer, blockNo * blockSize + offset, blockSize);
                                this.blockAnalyzer.setBlockAddress(blockNo);
                                this.blockAnalyzer.openBuffer(this.dataBuffer, this.bigEndian);
                                if (useDataObj) {
                                    this.blockAnalyzer.enableChainScan();
                                    this.blockAnalyzer.setRowRange(rdba2ObjectId, rdba2RelativeFileNo, flagMax);
                                }

                                this.blockAnalyzer.setTargetBlock(objId);
                                this.blockAnalyzer.setColumnTemplate(template);
                                this.blockAnalyzer.setOutput(csvWriter);
                                this.blockAnalyzer.setFullRowMode(scanOnly);
                                if (flagA > 0) {
                                    this.blockAnalyzer.setColumnLimit(flagA);
                                }

                                this.blockAnalyzer.setDbfList(this.dataFiles);
                                this.blockAnalyzer.setRelativeFile(extentRfile);
                                this.blockAnalyzer.setChannel(fileChannel, fileInfo.name);
                                this.blockAnalyzer.setTablespaceId(tsNo);
                                this.blockAnalyzer.setRowChained(bigFile);
                                this.blockAnalyzer.parse();
                                this.exportedRows += this.blockAnalyzer.getRecoveredRows();
                                limit = this.getEffectiveDbVersion();
                                if (limit >= 0 && this.exportedRows >= (long)limit) {
                                    break;
                                }

                                if (this.exportedRows - this.lastProgressMark >= 10000L) {
                                    this.lastProgressMark = this.exportedRows;
                                }

                                String currentAddress = this.blockAnalyzer.getRdbaText();
                                if (currentAddress.equalsIgnoreCase(hwmAddress)) {
                                    break;
                                }

                                ++blockNo;
                            } catch (Exception e) {
                                LOG.error("Unexpected error", e);
                                LOG.error("Error in exportTableData: {}   RFile# {} Block# {}", e.getMessage(), extentRfile, blockNo);
                                ++blockNo;
                            }
                        }
                    } catch (Exception e) {
                        LOG.error("Unexpected error", e);
                        LOG.error("Error in exportTableData: {}   RFile# {} Block# {}", e.getMessage(), extentRfile, blockNo);
                    }
                } else {
                    LOG.error("Error in exportTableData: cannot find relative dbf file. RFile# {} TS# {}", extentRfile, tsNo);
                }
            }
        }

    }

    /**
     * Same default-filling chain as the exportBlockList overloads, ending in exportSegmentFull.
     */
    void exportSegment(long rfile, long headerBlock, long tsNo, ColumnTemplate template, CsvWriter2 csvWriter, boolean scanOnly, int flagA) {
        this.exportSegmentFlagged(rfile, headerBlock, tsNo, template, csvWriter, scanOnly, flagA, false);
    }

    void exportSegmentFlagged(long rfile, long headerBlock, long tsNo, ColumnTemplate template, CsvWriter2 csvWriter, boolean scanOnly, int flagA, boolean flagB) {
        this.exportSegmentRange(rfile, headerBlock, tsNo, template, csvWriter, scanOnly, flagA, flagB, 0, -1L);
    }

    void exportSegmentRange(long rfile, long headerBlock, long tsNo, ColumnTemplate template, CsvWriter2 csvWriter, boolean scanOnly, int flagA, boolean flagB, int rdba2ObjectId, long rdba2RelativeFileNo) {
        this.exportSegmentFull(rfile, headerBlock, tsNo, template, csvWriter, scanOnly, flagA, flagB, rdba2ObjectId, rdba2RelativeFileNo, 0);
    }

    /**
     * Exports one segment: it reads the segment header block to get the first extent list, the
     * data object id and the high-water address, exports those extents, then follows the
     * next-extent address to the next extent-map block until the address is null, all zeros or on
     * an unknown file, or the row limit is reached. exportedRows counts only this segment's rows,
     * because it is reset at the start.
     */
    void exportSegmentFull(long rfile, long headerBlock, long tsNo, ColumnTemplate template, CsvWriter2 csvWriter, boolean scanOnly, int flagA, boolean useDataObj, int rdba2ObjectId, long rdba2RelativeFileNo, int flagMax) {
        this.exportedRows = 0L;
        this.lastProgressMark = 0L;
        this.blockAnalyzer.resetProcessed();
        boolean bigFile = rfile == 1024L;
        FileSettings fileInfo = this.findDatafileExact(rfile, tsNo);
        if (fileInfo == null) {
            // A header block of 0 is treated as having no segment to find, so the missing-file
            // state is cleared instead of recorded.
            if (headerBlock == 0L) {
                this.missingFileName = null;
                this.missingRFile = -1L;
                this.missingTsNo = -1L;
            } else {
                this.missingFileName = "MISSING_FILE";
                this.missingRFile = rfile;
                this.missingTsNo = tsNo;
                LOG.error("Cannot find dbf file for relative File# {} ,TS# {}", rfile, tsNo);
            }

            return;
        } else {
            int blockSize = fileInfo.blockSize;
            int offset = fileInfo.fileOffset;

            try {
                BlockIo.openFile(fileInfo.name);
                if (this.dataBuffer.capacity() != blockSize) {
                    this.dataBuffer = null;
                    this.dataBuffer = ByteBuffer.allocate(blockSize);
                }

                // The header block is read through the positioned channel, and parsing it fills
                // extents through setColumnMetas.
                FileChannel channel = BlockIo.positionAt(headerBlock * blockSize + offset);
                this.dataBuffer.clear();
                channel.read(this.dataBuffer);
                ArrayList extents = new ArrayList();
                this.blockAnalyzer.setBlockAddress(headerBlock);
                this.blockAnalyzer.openBuffer(this.dataBuffer, this.bigEndian);
                this.blockAnalyzer.setColumnMetas(extents);
                this.blockAnalyzer.setRowChained(bigFile);
                this.blockAnalyzer.parse();
                // The values returned by getObjectName, getBlockSize and getSegmentName are used
                // as the next extent-map address, the data object id and the high-water address;
                // the last two are read only from the first header block.
                String nextExtent = this.blockAnalyzer.getObjectName();
                long dataObjId = this.blockAnalyzer.getBlockSize();
                String hwmAddress = this.blockAnalyzer.getSegmentName();
                int nextRfile;

                while(true) {
                    // Every pass passes the first file's rfile, block size, offset and path;
                    // extents that lie on other files are resolved one by one inside
                    // exportBlockListFull.
                    this.exportBlockListFull(extents, rfile, tsNo, dataObjId, template, channel, hwmAddress, csvWriter, scanOnly, flagA, blockSize, offset, fileInfo.name, useDataObj, rdba2ObjectId, rdba2RelativeFileNo, flagMax);
                    int limit = this.getEffectiveDbVersion();
                    if (limit >= 0 && this.exportedRows >= (long)limit) {
                        return;
                    }

                    if (nextExtent == null) {
                        if (rfile > 0L && headerBlock > 0L) {
                            LOG.error("SOLSARA:  Error: error to get next extent block address");
                            LOG.error("SOLSARA:  Info: current TS# {} rFile# {}, first block# {}", tsNo, rfile, headerBlock);
                        } else {
                            LOG.debug("SOLSARA: empty segment has no next extent block. current TS# {} rFile# {}, first block# {}", tsNo, rfile, headerBlock);
                        }

                        return;
                    }

                    // An all-zero next address ends the chain normally, without any log.
                    if (nextExtent.equalsIgnoreCase("00 00 00 00")) {
                        return;
                    }

                    // The address text is split into relative file and block, with the same
                    // big-file flag as the segment.
                    nextRfile = HexUtil.rfileOf(nextExtent, bigFile);
                    long nextBlock = HexUtil.blockOf(nextExtent, bigFile);
                    // A next map block on the same file is read through the first file's geometry,
                    // and the loop continues with its extent list.
                    if (nextRfile == rfile) {
                        if (blockSize != this.dataBuffer.capacity()) {
                            this.dataBuffer = null;
                            this.dataBuffer = ByteBuffer.allocate(blockSize);
                        }

                        channel = BlockIo.openAt(fileInfo.name, nextBlock * blockSize + offset);
                        this.dataBuffer.clear();
                        channel.read(this.dataBuffer);
                        extents.clear();
                        this.blockAnalyzer.setBlockAddress(nextBlock);
                        this.blockAnalyzer.openBuffer(this.dataBuffer, this.bigEndian);
                        this.blockAnalyzer.setColumnMetas(extents);
                        this.blockAnalyzer.setRowChained(bigFile);
                        this.blockAnalyzer.parse();
                        nextExtent = this.blockAnalyzer.getObjectName();
                        continue;
                    }

                    // An unknown file for the next map block leaves the loop and logs the missing
                    // rfile below.
                    FileSettings nextFile = this.findDatafileExact(nextRfile, tsNo);
                    if (nextFile == null) {
                        break;
                    }

                    int nextBlockSize = nextFile.blockSize;
                    int nextOffset = nextFile.fileOffset;
                    if (this.dataBuffer.capacity() != nextBlockSize) {
                        this.dataBuffer = null;
                        this.dataBuffer = ByteBuffer.allocate(nextBlockSize);
                    }

                    long position = nextBlock * nextBlockSize + nextOffset;
                    BlockIo.openFile(nextFile.name);
                    FileChannel nextChannel = BlockIo.positionAt(position);
                    this.dataBuffer.clear();
                    nextChannel.read(this.dataBuffer);
                    extents.clear();
                    this.blockAnalyzer.setBlockAddress(nextBlock);
                    this.blockAnalyzer.openBuffer(this.dataBuffer, this.bigEndian);
                    this.blockAnalyzer.setColumnMetas(extents);
                    this.blockAnalyzer.setRowChained(bigFile);
                    this.blockAnalyzer.parse();
                    nextExtent = this.blockAnalyzer.getObjectName();
                }

                LOG.error("Cannot find the data file for rFile {}, TS# {}", nextRfile, tsNo);
                extents.clear();
                return;
            } catch (Exception e) {
                // An exception ends the segment with the rows exported so far left in
                // exportedRows.
                LOG.error("Unexpected error", e);
            }
        }
    }

    boolean loadBootstrapDefinitions() { return ddlRunner.loadBootstrapDefinitions(); }
    void generateSegmentTemplateFor(String sql, String tsName, String tsNum, int segmentHeaderRdba) { ddlRunner.parseStorageEntry(sql, tsName, tsNum, segmentHeaderRdba); }
    void parseTableEntry(String sql, String owner, String segmentHeaderRdba) { ddlRunner.parseTableEntry(sql, owner, segmentHeaderRdba); }
    boolean writeDictDdl(int index) { return ddlRunner.writeDictDdl(index); }
    private boolean writeAllDdl() { return ddlRunner.writeAllDdl(); }
    boolean verifyAllObjects() { return ddlRunner.verifyAllObjects(); }
    boolean logObjectType(BootstrapEntry entry) { return ddlRunner.logObjectType(entry); }
    private void dispatchByType(BootstrapEntry entry, ColumnTemplate template, CsvWriter2 csvWriter, boolean scanEnabled) { tableUnloader.dispatchByType(entry, template, csvWriter, scanEnabled); }
    private void unloadPlainEntry(BootstrapEntry entry, ColumnTemplate template, CsvWriter2 csvWriter, boolean scanEnabled) { tableUnloader.unloadPlain(entry, template, csvWriter, scanEnabled); }
    private void unloadSizedEntry(BootstrapEntry entry, ColumnTemplate template, CsvWriter2 csvWriter, boolean scanEnabled) { tableUnloader.unloadWithOptions(entry, template, csvWriter, scanEnabled); }
    private boolean unloadRange(int offset, int count) { return tableUnloader.unloadRange(offset, count); }
    private void writeLoaderControlFiles(String filePrefix, String dataSuffix, String delimiter, String[] columnNames, String[] columnTypes) { tableUnloader.writeLoaderControl(filePrefix, dataSuffix, delimiter, columnNames, columnTypes); }

    /**
     * Takes the text after the first space (char 32) up to the first '(' (char 40) as the table
     * name, e.g. "x OBJ$(a)" gives "OBJ$", and returns the first entry whose table name matches
     * ignoring case. A text without '(' or with '(' before the first space makes substring throw,
     * and no match gives null.
     */
    BootstrapEntry findTableDefinition(String ddl) {
        String tableName = ddl.substring(ddl.indexOf(32) + 1, ddl.indexOf(40));
        int entryCount = this.dictEntries.size();

        for(int i = 0; i < entryCount; ++i) {
            BootstrapEntry entry = (BootstrapEntry)this.dictEntries.get(i);
            if (entry.tableName.equalsIgnoreCase(tableName)) {
                return entry;
            }
        }

        return null;
    }

    private boolean loadDictionary() { return this.tableUnloader.loadDictionary(); }
    void bindConnection(Connection conn) { this.dictLoader.bindConnection(conn); }
    private void closeDictionary() { this.dictLoader.closeDictionary(); }
    boolean loadTablePair(String[] owners, String[] tableNames) { return this.dictLoader.loadTablePair(owners, tableNames); }
    boolean loadTablesWith(String[] owners, String[] tableNames, boolean strict) { return this.dictLoader.loadTablesWith(owners, tableNames, strict); }
    int countStatementRows(String sql, Statement statement) { return this.dataStatsReader.countStatementRows(sql, statement); }

    boolean loadCsvTable(String schemaName, String tableName, ArrayList names, ArrayList types, ArrayList scales, boolean withHeader, int startCol, int colCount) {
        return this.dataStatsReader.loadCsvTable(schemaName, tableName, names, types, scales, withHeader, startCol, colCount);
    }

    /**
     * Uses the columns from startCol for colCount entries; with startCol 2 and colCount 3 that is
     * indexes 2, 3 and 4, so the lists must be at least that long. Spaces and tabs in names become
     * underscores, e.g. "FIRST NAME" becomes "FIRST_NAME". Mismatched list sizes return null
     * before any template is built.
     */
    private ColumnTemplate buildColumnTemplate(String schemaName, String tableName, ArrayList columnNames, ArrayList columnTypes, ArrayList precisions, int startCol, int colCount, String nlsVersion) {
        if (columnNames.size() != columnTypes.size()) {
            LOG.error("Column count of names and types are not the same, cannot generate template.");
            return null;
        } else {
            ArrayList names = new ArrayList();
            ArrayList types = new ArrayList();

            for(int i = 0; i < colCount; ++i) {
                int column = i + startCol;
                names.add(((String)columnNames.get(column)).replace(' ', '_').replace('\t', '_'));
                types.add(this.columnTypeName((Integer)columnTypes.get(column), precisions, column));
            }

            return ColumnTemplateFactory.getInstance().createTemplate(schemaName, tableName, names, types, nlsVersion);
        }
    }

    private String columnTypeName(int typeCode, ArrayList scales, int index) { return this.dataStatsReader.columnTypeName(typeCode, scales, index); }
    String buildSegmentSql(String tableName, ArrayList names, ArrayList types, ArrayList precisions, ArrayList scales) { return this.dataStatsReader.buildSegmentSql(tableName, names, types, precisions, scales); }

    private void clearCatalog() { this.tableUnloader.deleteDictionaryFiles(); }
    private void clearTableCatalogs() { this.tableUnloader.clearCatalogTables(); }
    public boolean unloadByTemplatePair(String owner, String tableName) { return this.tableUnloader.unloadByTemplate(owner, tableName); }
    private boolean unloadPairChecked(String owner, String tableName) { return tableUnloader.unloadTemplatePair(owner, tableName); }
    private boolean loadTemplateFile(String owner, String tableName, String[] columnNames, String[] columnTypes) { return tableUnloader.unloadWithColumnTypes(owner, tableName, columnNames, columnTypes); }
    public void reportDataFiles() { this.tableUnloader.reportDataFiles(); }
    private void logDataFiles() { this.tableUnloader.logDataFiles(); }
    void scanFlagged(String tableName) { this.tableScanner.scanFlagged(tableName); }
    void scanTableRange(int rfile, long objId, long startBlock, long endBlock) { this.tableScanner.scanTableRange(rfile, objId, startBlock, endBlock); }

    private void resetDictionaryCache() { this.dictLoader.resetDictionaryCache(); }
    public boolean unloadSegmentObject(String owner, String tableName, String partition, String fileName, int columnCount, String[] columnNames, String[] columnTypes, long rfile, long block, int tsNo, int flags, long objId) {
        return this.tableUnloader.unloadTable(owner, tableName, partition, fileName, columnCount, columnNames, columnTypes, rfile, block, tsNo, flags, objId);
    }

    private boolean unloadSegmentObjectChecked(String owner, String tableName, String partition, String fileName, int columnCount, String[] columnNames, String[] columnTypes, long rfile, long block, int tsNo, int flags, long objId) {
        return tableUnloader.createUnloadEntry(owner, tableName, partition, fileName, columnCount, columnNames, columnTypes, rfile, block, tsNo, flags, objId);
    }

    private boolean writeTemplateFile(String owner, String tableName, String[] columnNames, String[] columnTypes, boolean flag, int start, int count) { return tableUnloader.writeTemplateFile(owner, tableName, columnNames, columnTypes, flag, start, count); }
    public void scanDatabase() { this.tableScanner.scanDatabase(); }
    public ScanResult scanWithCallback(boolean full, ScanCallback callback) { return this.tableScanner.scanWithCallback(full, callback); }
    public void rescanTables() { this.tableScanner.rescanTables(); }

    @Deprecated
    void setScanEnabled(boolean enabled) { this.tableScanner.setScanEnabled(enabled); }

    public void scanTables() { this.tableScanner.scanTables(); }
    void scanTableNames() { this.tableScanner.scanTableNames(); }
    void scanTableColumns() { this.tableScanner.scanTableColumns(); }
    void scanTableData() { this.tableScanner.scanTableData(); }
    public void scanTablesFromExtents() { this.tableScanner.scanTablesFromExtents(); }
    public void setScanOffset(long offset) { this.tableScanner.setScanOffset(offset); }

    private void scanAtExtent(Long extentId) { this.tableScanner.scanAtExtent(extentId); }
    void scanSegmentAt(Long segmentId) { this.tableScanner.scanSegmentAt(segmentId); }
    void scanExtentsFrom(Long currentExtent) { this.tableScanner.scanExtentsFrom(currentExtent); }

    public ArrayList getDataStats(boolean refresh) { return this.dataStatsReader.getDataStats(refresh); }
    public List<ObjectName> getTableColumns(boolean refresh) { return this.dataStatsReader.getTableColumns(refresh); }
    public boolean hasRows(long objId, int clusterTableNo) { return this.dataStatsReader.hasRows(objId, clusterTableNo); }
    public long getTableRowCount(long objId, int clusterTableNo) { return this.dataStatsReader.getTableRowCount(objId, clusterTableNo); }

    /**
     * Both header methods build a new array on each call, so a caller may change the returned
     * array without affecting later calls.
     */
    public String[] getColumnHeaders() {
        return new String[]{"Col#", "Seen Count", "Max Size", "NULL PCT", "String", "NString", "Number", "Date", "Timestamp", "Timestamp Zone", "Clob", "Blob"};
    }

    public String[] getTypeHeaders() {
        return new String[]{"Columns", "Date", "Number", "String(VARCHAR2|CHAR)", "Timestamp", "Timestamp with time zone", "NString(NVARCHAR2|NCHAR)"};
    }

    public ArrayList getTableStats(long objId, int clusterTableNo) { return this.dataStatsReader.getTableStats(objId, clusterTableNo); }
    public boolean hasTableData(long objId, int clusterTableNo, String name) { return this.dataStatsReader.hasTableData(objId, clusterTableNo, name); }
    private String queryLobSegment(Connection connection, long objId, long lobId) { return this.dataStatsReader.queryLobSegment(connection, objId, lobId); }
    public String getObjectName(long objId) { return this.dataStatsReader.getObjectName(objId); }
    public ArrayList getTableList() { return this.dataStatsReader.getTableList(); }
    public ArrayList getColumnsFor(String tableName) { return this.dataStatsReader.getColumnsFor(tableName); }
    public void parseUnloadCommand(String command) { this.tableUnloader.parseUnloadCommand(command); }
    private boolean ensureDictionaryLoaded() { return this.dictLoader.ensureDictionaryLoaded(); }
    public ArrayList getTableColumnNames(String owner, String tableName) { return this.dataStatsReader.getTableColumnNames(owner, tableName); }
    String currentDdlName(String src) { return this.dataStatsReader.currentDdlName(src); }
    private void loadAdditionalData() { this.dictLoader.loadAdditionalData(); }
    private void loadCharsetInfo() { dictLoader.loadCharsetInfo(); }

    public void generateSegmentTemplate(long segmentHeader, long objId, int clusterTableNo, String outputFile, String partitionName, boolean clustered, String[] columnNames, String[] columnTypes, String filter) {
        this.tableUnloader.generateSegmentTemplate(segmentHeader, objId, clusterTableNo, outputFile, partitionName, clustered, columnNames, columnTypes, filter);
    }

    public void unloadObject(long segmentHeader, long objId, int clusterTableNo, String outputFile, String partitionName, boolean clustered, String[] columnNames, String[] columnTypes, String filter) {
        this.tableUnloader.unloadObject(segmentHeader, objId, clusterTableNo, outputFile, partitionName, clustered, columnNames, columnTypes, filter);
    }

    public long getExportedRows() { return this.exportedRows; }
    public long getExportedRowsCount() { return this.exportedRowsCount; }

    public void resetCounters() {
        this.exportedRows = 0L;
        this.exportedRowsCount = 0L;
    }

    public String getTableComment(long tsNo, int objId) {
        // The comment is whatever lastComment holds after buildExtentStatement runs for this
        // tablespace and object.
        this.buildExtentStatement(tsNo, objId);
        return this.lastComment;
    }

    private void buildExtentStatement(long ts, int obj) { this.tableUnloader.buildExtentStatement(ts, obj); }
    public String collectStats(String user, String table, ArrayList columnNames, ArrayList columnTypes) { return this.statsCollector.collectStats(user, table, columnNames, columnTypes); }
    String collectStatsLabel(String user, String table, ArrayList columnNames, ArrayList columnTypes) { return this.statsCollector.collectStatsLabel(user, table, columnNames, columnTypes); }
    long collectBlockStats(long headerRfile, int seenCount, int totalCount, FileChannel channel, StringBuilder sb, String blockLabel) { return this.statsCollector.collectBlockStats(headerRfile, seenCount, totalCount, channel, sb, blockLabel); }
    void resetTableState() { this.statsCollector.resetTableState(); }
    private void loadDictionaryFrom(String dbName) { dictLoader.loadDictionaryFrom(dbName); }
    public int getScannedTableFlags() { return this.scannedTableFlags; }
    private void writeResultSet(String owner, String tableName, String partition, String fileName, ResultSet resultSet, String separator, int columnCount, String charset, String ncharset) throws Exception { this.dictLoader.writeResultSet(owner, tableName, partition, fileName, resultSet, separator, columnCount, charset, ncharset); }
    public String getDecodedCharset() { return this.dataStatsReader.getDecodedCharset(); }

    public long[] getLobSegmentIds() {
        // The database file is sqlitePath plus ".db"; the default path gives
        // "jdbc:sqlite:./db/sqlite.db".
        String url = "jdbc:sqlite:" + this.sqlitePath + ".db";
        Connection connection = null;
        Statement statement = null;

        try {
            connection = DriverManager.getConnection(url);
            statement = connection.createStatement();
            ResultSet countResult = statement.executeQuery("select count(distinct segobjno) from DBR_SCANNED_LOB_PAGE");
            countResult.next();
            int segmentCount = countResult.getInt(1);
            // No distinct LOB segments gives null rather than an empty array, the same result as a
            // query failure.
            if (segmentCount == 0) {
                countResult.close();
                return null;
            }

            countResult.close();
            ResultSet idResult = statement.executeQuery("select distinct segobjno from DBR_SCANNED_LOB_PAGE order by segobjno ASC");
            // The array is sized by the distinct count from the first query, and the second query
            // fills it in ascending segment order.
            long[] segmentIds = new long[segmentCount];
            int index = 0;

            while(idResult.next()) {
                segmentIds[index++] = idResult.getLong(1);
            }

            idResult.close();
            return segmentIds;
        } catch (Exception e) {
            LOG.error("Not get lob segment info: {}", e.getMessage());
            return null;
        } finally {
            // Statement and connection are closed in every case, and close failures are ignored so
            // they cannot replace the return value.
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }

        }
    }

    public void unloadSingleColumn(long rfile, String objExpr, String columnExpr) { this.tableUnloader.unloadSingleColumn(rfile, objExpr, columnExpr); }
    public static String getNumberPrecisionScale(String owner, String tableName, String colName) { return ColumnMetadata.getNumberPrecisionScale(owner, tableName, colName); }
    public static int getCharLength(String owner, String table, String column) { return ColumnMetadata.getCharLength(owner, table, column); }

    public BootstrapEntry getBootstrapEntry(String owner, String tableName) { return this.dataStatsReader.getBootstrapEntry(owner, tableName); }

    public boolean hasColumnStats(String owner, String tableName) { return this.dataStatsReader.hasColumnStats(owner, tableName); }

    /**
     * strictMode is a single static switch, so the last call between markExtentTablesScanned and markDictionaryTablesScanned
     * decides it. The scannedTableFlags bits 2 and 1 are only ever set and never cleared.
     */
    public void markExtentTablesScanned() {
        AppConfig.strictMode = true;
        this.scannedTableFlags |= 2;
    }

    public void markDictionaryTablesScanned() {
        AppConfig.strictMode = false;
        this.scannedTableFlags |= 1;
    }

    /**
     * Trims the text and returns the default for null, blank, a lone double quote, two double
     * quotes or non-numeric text; " 42 " gives 42, while "4.2" gives the default. parseIntOr
     * applies the same rules with int range.
     */
    long parseLongOr(String text, long defaultValue) {
        if (text != null && !text.trim().isEmpty() && !text.trim().equals("\"") && !text.trim().equals("\"\"")) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    int parseIntOr(String text, int defaultValue) {
        if (text != null && !text.trim().isEmpty() && !text.trim().equals("\"") && !text.trim().equals("\"\"")) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public ArrayList getDataFiles() { return this.dataFiles; }
    public String getMissingFileName() { return this.missingFileName; }

    public void resetMissingFile() {
        this.missingFileName = null;
        this.missingRFile = -1L;
        this.missingTsNo = -1L;
    }

    public long getMissingRFile() { return this.missingRFile; }
    public long getMissingTsNo() { return this.missingTsNo; }
    public ArrayList<String> getErrorList() { return this.errors; }
    public boolean hasErrors() { return this.errors != null && !this.errors.isEmpty(); }

    /**
     * Decides which header-reading failures get a user-facing message: it matches English and
     * Chinese text for access denied, permission denied, missing files and files in use, and
     * otherwise accepts any IOException. A null message is never accepted, even for an
     * IOException.
     */
    private boolean isRecoverableError(Exception error, String message) {
        if (message == null) {
            return false;
        } else if (!message.contains("拒绝访问") && !message.contains("Access is denied")) {
            if (!message.contains("Permission denied") && !message.contains("权限不够")) {
                if (!message.contains("No such file") && !message.contains("找不到") && !message.contains("does not exist") && !message.contains("不存在")) {
                    if (!message.contains("being used by another process") && !message.contains("另一个程序正在使用") && !message.contains("文件正在使用")) {
                        return error instanceof IOException;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Tests the same message categories in a fixed order, access and permission first, then
     * missing file, then file in use, so a message matching several gets the first category's
     * text. Unmatched messages are appended unchanged after "Error: ".
     */
    private String buildErrorMessage(String path, String message) {
        StringBuilder builder = new StringBuilder();
        builder.append("File: ").append(path).append("\n");
        if (!message.contains("拒绝访问") && !message.contains("Access is denied") && !message.contains("Permission denied") && !message.contains("权限不够")) {
            if (!message.contains("No such file") && !message.contains("找不到") && !message.contains("does not exist") && !message.contains("不存在")) {
                if (!message.contains("being used by another process") && !message.contains("另一个程序正在使用") && !message.contains("文件正在使用")) {
                    builder.append("Error: ").append(message);
                } else {
                    builder.append("Error: File In Use / 文件被占用\n");
                    builder.append("Solution: Please close any programs using this file (e.g., Oracle database).\n");
                    builder.append("解决方案: 请关闭正在使用此文件的程序（如 Oracle 数据库）。");
                }
            } else {
                builder.append("Error: File Not Found / 文件不存在\n");
                builder.append("Solution: Please verify the file path is correct.\n");
                builder.append("解决方案: 请检查文件路径是否正确。");
            }
        } else {
            builder.append("Error: Access Denied / 拒绝访问\n");
            builder.append("Solution: Please run the program as Administrator (Windows) or with sudo/root privileges (Linux).\n");
            builder.append("解决方案: 请以管理员身份运行本程序 (Windows) 或使用 sudo/root 权限 (Linux)。");
        }

        return builder.toString();
    }
}
