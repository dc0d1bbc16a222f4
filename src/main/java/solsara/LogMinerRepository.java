package solsara;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.sqlite.Function;

/**
 * LogMiner table repository for storing mined data.
 * Uses SQLite to implement Oracle LOGMNR$ table structures.
 */
public class LogMinerRepository implements AutoCloseable {
    /**
     * Shared by all instances; it reports initialization and session start and end at INFO, and
     * close failures at WARNING.
     */
    private static final Logger logger = Logger.getLogger(LogMinerRepository.class.getName());

    /**
     * Becomes part of the JDBC URL; the special value ":memory:" gives a database that lives only
     * as long as this connection, and getFileSize reports 0 for it.
     */
    private final String dbPath;
    /**
     * The single connection set by initialize and used by every method, every prepared statement
     * and both SQL functions; close releases it.
     */
    private Connection connection;

    // Reusable prepared statements
    private PreparedStatement insertContentsStatement;
    /**
     * Its INSERT OR IGNORE form makes a repeated XID leave the first stored row unchanged.
     */
    private PreparedStatement insertTransactionStatement;
    /**
     * Matches on XID and the current sessionId, so a transaction row stored under another session
     * is not touched.
     */
    private PreparedStatement updateTransactionStatement;
    /**
     * Used by addLogFile, which reads the generated FILE_ID from it.
     */
    private PreparedStatement insertLogFileStatement;
    /**
     * Executed once per call; unlike contents rows, raw column values are never batched.
     */
    private PreparedStatement insertRawDataStatement;

    /**
     * Set by startSession or startSessionWithOptions and 0 until then. SESSION_ID is AUTOINCREMENT
     * starting at 1 and foreign keys are enforced, so inserts carrying 0 violate the foreign keys
     * and updates filtered by it change no rows.
     */
    private long sessionId;
    /**
     * Counts contents rows added to the batch since the last flush; insertRecord raises it and
     * flushBatch clears it only after executeBatch returns.
     */
    private int pendingBatchCount = 0;
    /**
     * The 1000th queued record triggers a flush inside insertRecord, so at most 999 records are
     * held unwritten between calls.
     */
    private static final int BATCH_SIZE = 1000;
    private static final int MAX_RETRIES = 10;

    // Oracle LOGMNR$ table definitions in SQLite syntax
    private static final String SESSIONS_TABLE_SQL = """
        CREATE TABLE IF NOT EXISTS LOGMNR$SESSIONS (
            SESSION_ID          INTEGER PRIMARY KEY AUTOINCREMENT,
            START_TIME          TEXT NOT NULL,
            END_TIME            TEXT,
            STATUS              TEXT DEFAULT 'ACTIVE',
            START_SCN           INTEGER,
            END_SCN             INTEGER,
            OPTIONS             TEXT,
            OPTIONS_FLAGS       INTEGER,
            REQUESTED_START_TIME TEXT,
            REQUESTED_END_TIME  TEXT,
            DICTIONARY_PATH     TEXT,
            DICTIONARY_NAME     TEXT,
            DICTIONARY_DB_NAME  TEXT,
            DICTIONARY_DB_VERSION INTEGER,
            DICTIONARY_CHARSET  TEXT,
            DICTIONARY_NCHARSET TEXT,
            REDO_DB_NAME        TEXT,
            REDO_DBID           INTEGER,
            INFO                TEXT,
            TOTAL_RECORDS       INTEGER DEFAULT 0,
            TOTAL_TRANSACTIONS  INTEGER DEFAULT 0
        )
        """;

    /**
     * One row per log file added to a session. STATUS starts as 'ADDED' and is replaced by
     * updateLogFileStatus; the views test it for an 'ERROR' prefix or for the exact value
     * 'PROCESSED'.
     */
    private static final String LOGFILES_TABLE_SQL = """
        CREATE TABLE IF NOT EXISTS LOGMNR$LOGFILES (
            FILE_ID             INTEGER PRIMARY KEY AUTOINCREMENT,
            SESSION_ID          INTEGER NOT NULL,
            FILE_PATH           TEXT NOT NULL,
            FILE_SIZE           INTEGER,
            FIRST_CHANGE        INTEGER,
            NEXT_CHANGE         INTEGER,
            FIRST_TIME          TEXT,
            NEXT_TIME           TEXT,
            SEQUENCE_NUM        INTEGER,
            THREAD_NUM          INTEGER,
            STATUS              TEXT DEFAULT 'ADDED',
            BLOCKS_PROCESSED    INTEGER DEFAULT 0,
            RECORDS_FOUND       INTEGER DEFAULT 0,
            FOREIGN KEY (SESSION_ID) REFERENCES LOGMNR$SESSIONS(SESSION_ID)
        )
        """;

    /**
     * XID alone is the primary key, so there is one row per transaction ID across all sessions.
     * insertTransaction starts each row as 'ACTIVE', and only 'COMMITTED' rows count as committed
     * in V$LOGMNR_SESSION.
     */
    private static final String TRANSACTIONS_TABLE_SQL = """
        CREATE TABLE IF NOT EXISTS LOGMNR$TRANSACTIONS (
            XID                 TEXT PRIMARY KEY,
            SESSION_ID          INTEGER NOT NULL,
            XIDUSN              INTEGER,
            XIDSLT              INTEGER,
            XIDSQN              INTEGER,
            START_SCN           INTEGER,
            START_TIMESTAMP     TEXT,
            COMMIT_SCN          INTEGER,
            COMMIT_TIMESTAMP    TEXT,
            STATUS              TEXT DEFAULT 'ACTIVE',
            OPERATION_COUNT     INTEGER DEFAULT 0,
            REDO_SIZE           INTEGER DEFAULT 0,
            ROLLBACK            INTEGER DEFAULT 0,
            FOREIGN KEY (SESSION_ID) REFERENCES LOGMNR$SESSIONS(SESSION_ID)
        )
        """;

    /**
     * One row per mined redo record. RECORD_ID is AUTOINCREMENT, so ids rise in insert order and
     * are never reused; updateRedoValues later stores the positive and negative forms of it in
     * REDO_VALUE and UNDO_VALUE.
     */
    private static final String CONTENTS_TABLE_SQL = """
        CREATE TABLE IF NOT EXISTS LOGMNR$CONTENTS (
            -- Primary key
            RECORD_ID           INTEGER PRIMARY KEY AUTOINCREMENT,
            SESSION_ID          INTEGER NOT NULL,

            -- SCN information
            SCN                 INTEGER NOT NULL,
            SUB_SCN             INTEGER,
            START_SCN           INTEGER,
            COMMIT_SCN          INTEGER,

            -- Timestamp
            TIMESTAMP           TEXT,
            START_TIMESTAMP     TEXT,
            COMMIT_TIMESTAMP    TEXT,

            -- Transaction ID
            XID                 TEXT,
            XIDUSN              INTEGER,
            XIDSLT              INTEGER,
            XIDSQN              INTEGER,

            -- Operation
            OPERATION           TEXT NOT NULL,
            OPERATION_CODE      INTEGER NOT NULL,
            REDO_OPCODE         INTEGER,
            REDO_OPCODE_NAME    TEXT,

            -- Segment/Table info
            SEG_OWNER           TEXT,
            SEG_NAME            TEXT,
            TABLE_NAME          TEXT,
            SEG_TYPE            INTEGER,
            SEG_TYPE_NAME       TEXT,
            TABLE_SPACE         TEXT,

            -- Object IDs (Oracle uses # but SQLite doesn't support it)
            DATA_OBJNO          INTEGER,
            DATA_OBJVNO         INTEGER,
            DATA_OBJDNO         INTEGER,

            -- Row identification
            ROW_ID              TEXT,

            -- SQL statements
            SQL_REDO            TEXT,
            SQL_UNDO            TEXT,

            -- SQL sequencing (for long statements split across rows)
            RS_ID               TEXT,
            SSN                 INTEGER,
            CSF                 INTEGER DEFAULT 0,

            -- Status and info
            STATUS              INTEGER DEFAULT 0,
            INFO                TEXT,

            -- Redo/Undo value references (for MINE_VALUE function)
            REDO_VALUE          INTEGER,
            UNDO_VALUE          INTEGER,

            -- Additional Oracle columns
            ROLLBACK            INTEGER DEFAULT 0,
            RBASQN              INTEGER,
            RBABLK              INTEGER,
            RBABYTE             INTEGER,
            PXID                TEXT,

            -- User/session info captured from redo session attributes
            USERNAME            TEXT,
            OS_USERNAME         TEXT,
            MACHINE_NAME        TEXT,
            AUDIT_SESSIONID     INTEGER,
            SESSION_NUM         INTEGER,
            SERIAL_NUM          INTEGER,
            CLIENT_ID           TEXT,
            SESSION_INFO        TEXT,

            -- Container info (for CDB)
            SRC_CON_NAME        TEXT,
            SRC_CON_ID          INTEGER,
            SRC_CON_UID         INTEGER,
            CON_ID              INTEGER,

            -- Internal tracking
            FILE_OFFSET         INTEGER,
            LOG_FILE_ID         INTEGER,
            THREAD_NUM          INTEGER,
            SEQUENCE_NUM        INTEGER,

            FOREIGN KEY (SESSION_ID) REFERENCES LOGMNR$SESSIONS(SESSION_ID)
        )
        """;

    /**
     * Holds column values for MINE_VALUE and COLUMN_PRESENT, with several rows per contents record
     * split by IS_REDO (1 redo, 0 undo). COLUMN_DATA stays as raw bytes and is decoded only at
     * query time, using DATA_TYPE and CHARSET_FORM.
     */
    private static final String RAW_DATA_TABLE_SQL = """
        CREATE TABLE IF NOT EXISTS LOGMNR$RAW_DATA (
            DATA_ID             INTEGER PRIMARY KEY AUTOINCREMENT,
            RECORD_ID           INTEGER NOT NULL,
            COLUMN_ID           INTEGER NOT NULL,
            COLUMN_NAME         TEXT,
            IS_REDO             INTEGER NOT NULL,
            COLUMN_DATA         BLOB,
            DATA_TYPE           INTEGER,
            CHARSET_FORM        INTEGER DEFAULT 0,
            DATA_LENGTH         INTEGER,
            FOREIGN KEY (RECORD_ID) REFERENCES LOGMNR$CONTENTS(RECORD_ID)
        )
        """;

    /**
     * Key/value metadata; createSchema rewrites the 'version' key here each time a database is
     * opened.
     */
    private static final String SCHEMA_TABLE_SQL = """
        CREATE TABLE IF NOT EXISTS LOGMNR$SCHEMA (
            KEY                 TEXT PRIMARY KEY,
            VALUE               TEXT
        )
        """;

    /**
     * Each statement uses IF NOT EXISTS, so reopening an existing database keeps its indexes; the
     * RAW_DATA indexes cover the lookups by record, side and column id or name that the SQL
     * functions run.
     */
    private static final String[] INDEX_SQL = {
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_SCN ON LOGMNR$CONTENTS(SCN)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_XID ON LOGMNR$CONTENTS(XID)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_SESSION ON LOGMNR$CONTENTS(SESSION_ID)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_OPERATION ON LOGMNR$CONTENTS(OPERATION)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_REDO_OPCODE ON LOGMNR$CONTENTS(REDO_OPCODE)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_TABLE ON LOGMNR$CONTENTS(SEG_OWNER, TABLE_NAME)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_DATA_OBJ ON LOGMNR$CONTENTS(DATA_OBJNO, DATA_OBJDNO)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_COMMIT_SCN ON LOGMNR$CONTENTS(COMMIT_SCN)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_ORDER ON LOGMNR$CONTENTS(SESSION_ID, SCN, SUB_SCN, SSN, FILE_OFFSET)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_LOG_POSITION ON LOGMNR$CONTENTS(LOG_FILE_ID, FILE_OFFSET)",
        "CREATE INDEX IF NOT EXISTS IDX_TRANSACTIONS_SESSION ON LOGMNR$TRANSACTIONS(SESSION_ID)",
        "CREATE INDEX IF NOT EXISTS IDX_RAW_DATA_RECORD ON LOGMNR$RAW_DATA(RECORD_ID)",
        "CREATE INDEX IF NOT EXISTS IDX_RAW_DATA_LOOKUP ON LOGMNR$RAW_DATA(RECORD_ID, IS_REDO, COLUMN_ID)",
        "CREATE INDEX IF NOT EXISTS IDX_RAW_DATA_NAME ON LOGMNR$RAW_DATA(RECORD_ID, IS_REDO, COLUMN_NAME)"
    };

    /**
     * Shows the session with the highest SESSION_ID, which need not be the one this instance
     * opened. It renames columns to LogMiner names such as "SESSION#", "THREAD#" and "DATA_OBJ#",
     * and reports columns the tables do not hold as NULL.
     */
    private static final String REDO_CONTENTS_VIEW_SQL = """
        CREATE VIEW IF NOT EXISTS REDO_CONTENTS AS
        SELECT
            SCN,
            SUB_SCN,
            START_SCN,
            COMMIT_SCN,
            TIMESTAMP,
            START_TIMESTAMP,
            COMMIT_TIMESTAMP,
            XIDUSN,
            XIDSLT,
            XIDSQN,
            XID,
            PXID,
            USERNAME,
            OS_USERNAME,
            MACHINE_NAME,
            AUDIT_SESSIONID,
            SESSION_NUM AS "SESSION#",
            SERIAL_NUM AS "SERIAL#",
            SESSION_INFO,
            OPERATION,
            OPERATION_CODE,
            REDO_OPCODE,
            REDO_OPCODE_NAME,
            ROLLBACK,
            SEG_OWNER,
            SEG_NAME,
            TABLE_NAME,
            SEG_TYPE,
            SEG_TYPE_NAME,
            TABLE_SPACE,
            ROW_ID,
            SQL_REDO,
            SQL_UNDO,
            RS_ID,
            SSN,
            SSN AS "SEQUENCE#",
            CSF,
            REDO_VALUE,
            UNDO_VALUE,
            INFO,
            STATUS,
            DATA_OBJNO,
            DATA_OBJNO AS "DATA_OBJ#",
            DATA_OBJVNO,
            DATA_OBJVNO AS "DATA_OBJV#",
            DATA_OBJDNO,
            DATA_OBJDNO AS "DATA_OBJD#",
            RBASQN,
            RBABLK,
            RBABYTE,
            NULL AS UBAFIL,
            NULL AS UBABLK,
            NULL AS UBAREC,
            NULL AS UBASQN,
            NULL AS "ABS_FILE#",
            NULL AS "REL_FILE#",
            NULL AS "DATA_BLK#",
            SESSION_ID,
            SRC_CON_NAME,
            SRC_CON_ID,
            SRC_CON_UID,
            NULL AS SRC_CON_DBID,
            NULL AS SRC_CON_GUID,
            CON_ID,
            NULL AS OBJECT_ID,
            NULL AS EDITION_NAME,
            CLIENT_ID,
            NULL AS SAFE_RESUME_SCN,
            COMMIT_SCN AS CSCN,
            FILE_OFFSET,
            LOG_FILE_ID,
            THREAD_NUM,
            THREAD_NUM AS "THREAD#",
            SEQUENCE_NUM
        FROM LOGMNR$CONTENTS
        WHERE SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)
        ORDER BY SCN, SUB_SCN, SSN, THREAD_NUM, SEQUENCE_NUM, FILE_OFFSET
        """;

    /**
     * A second name for REDO_CONTENTS; it selects from that view, so it has to be created after
     * it.
     */
    private static final String LOGMNR_CONTENTS_VIEW_SQL = """
        CREATE VIEW IF NOT EXISTS "V$LOGMNR_CONTENTS" AS
        SELECT * FROM REDO_CONTENTS
        """;

    /**
     * Log files of the newest session with renamed columns (FIRST_CHANGE as LOW_SCN, NEXT_CHANGE
     * as NEXT_SCN), sorted by thread, then sequence, then FILE_ID.
     */
    private static final String REDO_LOGS_VIEW_SQL = """
        CREATE VIEW IF NOT EXISTS REDO_LOGS AS
        SELECT
            FILE_ID AS LOG_ID,
            FILE_PATH AS FILENAME,
            FILE_SIZE,
            FIRST_CHANGE AS LOW_SCN,
            NEXT_CHANGE AS NEXT_SCN,
            FIRST_TIME AS LOW_TIME,
            NEXT_TIME AS HIGH_TIME,
            SEQUENCE_NUM AS THREAD_SQN,
            THREAD_NUM AS THREAD_ID,
            STATUS,
            BLOCKS_PROCESSED,
            RECORDS_FOUND,
            SESSION_ID
        FROM LOGMNR$LOGFILES
        WHERE SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)
        ORDER BY THREAD_NUM, SEQUENCE_NUM, FILE_ID
        """;

    /**
     * Joins each log file to its session to get the database id and name, preferring REDO_DB_NAME
     * over DICTIONARY_DB_NAME. A file status such as 'ERROR: bad header' yields INFO equal to that
     * text and STATUS 4; any other status yields NULL and 0.
     */
    private static final String LOGMNR_LOGS_VIEW_SQL = """
        CREATE VIEW IF NOT EXISTS "V$LOGMNR_LOGS" AS
        SELECT
            l.FILE_ID AS LOG_ID,
            l.FILE_PATH AS FILENAME,
            l.FIRST_TIME AS LOW_TIME,
            l.NEXT_TIME AS HIGH_TIME,
            s.REDO_DBID AS DB_ID,
            COALESCE(s.REDO_DB_NAME, s.DICTIONARY_DB_NAME) AS DB_NAME,
            NULL AS RESET_SCN,
            NULL AS RESET_SCN_TIME,
            NULL AS COMPATIBLE,
            l.THREAD_NUM AS THREAD_ID,
            l.SEQUENCE_NUM AS THREAD_SQN,
            l.FIRST_CHANGE AS LOW_SCN,
            l.NEXT_CHANGE AS NEXT_SCN,
            'NO' AS DICTIONARY_BEGIN,
            'NO' AS DICTIONARY_END,
            'ARCHIVED' AS TYPE,
            NULL AS BLOCKSIZE,
            l.FILE_SIZE AS FILESIZE,
            CASE WHEN l.STATUS LIKE 'ERROR%' THEN l.STATUS ELSE NULL END AS INFO,
            CASE WHEN l.STATUS LIKE 'ERROR%' THEN 4 ELSE 0 END AS STATUS,
            0 AS CON_ID,
            l.BLOCKS_PROCESSED,
            l.RECORDS_FOUND,
            l.SESSION_ID
        FROM LOGMNR$LOGFILES l
        JOIN LOGMNR$SESSIONS s ON s.SESSION_ID = l.SESSION_ID
        WHERE l.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)
        ORDER BY l.THREAD_NUM, l.SEQUENCE_NUM, l.FILE_ID
        """;

    /**
     * Transactions of the newest session, sorted by commit SCN, falling back to start SCN where no
     * commit SCN is set, with XID breaking ties.
     */
    private static final String REDO_TRANSACTIONS_VIEW_SQL = """
        CREATE VIEW IF NOT EXISTS REDO_TRANSACTIONS AS
        SELECT
            XID,
            XIDUSN,
            XIDSLT,
            XIDSQN,
            START_SCN,
            START_TIMESTAMP,
            COMMIT_SCN,
            COMMIT_TIMESTAMP,
            STATUS,
            OPERATION_COUNT,
            REDO_SIZE,
            ROLLBACK,
            SESSION_ID
        FROM LOGMNR$TRANSACTIONS
        WHERE SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)
        ORDER BY COALESCE(COMMIT_SCN, START_SCN), XID
        """;

    /**
     * One row with the newest session's requested range. When the 4 bit of OPTIONS_FLAGS is set,
     * the REQUIRED_ columns repeat the start time and START_SCN, otherwise they are NULL. Example:
     * flags 6 gives 6 & 4 = 4, so they are filled; flags 3 gives 0, so they are NULL; NULL flags
     * count as 0.
     */
    private static final String PARAMETERS_VIEW_SQL = """
        CREATE VIEW IF NOT EXISTS "V$LOGMNR_PARAMETERS" AS
        SELECT
            REQUESTED_START_TIME AS START_DATE,
            CASE WHEN (COALESCE(OPTIONS_FLAGS, 0) & 4) != 0 THEN REQUESTED_START_TIME ELSE NULL END AS REQUIRED_START_DATE,
            REQUESTED_END_TIME AS END_DATE,
            START_SCN,
            CASE WHEN (COALESCE(OPTIONS_FLAGS, 0) & 4) != 0 THEN START_SCN ELSE NULL END AS REQUIRED_START_SCN,
            END_SCN,
            COALESCE(OPTIONS_FLAGS, 0) AS OPTIONS,
            INFO,
            0 AS STATUS,
            0 AS CON_ID
        FROM LOGMNR$SESSIONS
        WHERE SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)
        """;

    /**
     * One row for the newest session; 'COMPLETED', as set by endSession, shows as 'DETACHED'. The
     * SCN progress columns are computed on every read as the highest SCN or COMMIT_SCN among that
     * session's contents rows, so they stay NULL until a record is stored.
     */
    private static final String SESSION_VIEW_SQL = """
        CREATE VIEW IF NOT EXISTS "V$LOGMNR_SESSION" AS
        SELECT
            s.SESSION_ID,
            'SOLSARA_' || s.SESSION_ID AS SESSION_NAME,
            CASE s.STATUS
                WHEN 'ACTIVE' THEN 'ACTIVE'
                WHEN 'COMPLETED' THEN 'DETACHED'
                ELSE s.STATUS
            END AS SESSION_STATE,
            COALESCE(s.REDO_DB_NAME, s.DICTIONARY_DB_NAME) AS DB_NAME,
            s.REDO_DBID AS DB_ID,
            s.START_SCN AS RESET_SCN,
            NULL AS RESET_TIMESTAMP,
            s.START_TIME AS RESET_TIME,
            1 AS NUM_PROCESS,
            0 AS CHUNK_SIZE,
            s.START_SCN,
            s.END_SCN,
            NULL AS SPILL_SCN,
            (SELECT MAX(c.SCN) FROM LOGMNR$CONTENTS c WHERE c.SESSION_ID = s.SESSION_ID) AS PROCESSED_SCN,
            s.END_TIME AS PROCESSED_TIME,
            (SELECT MAX(c.SCN) FROM LOGMNR$CONTENTS c WHERE c.SESSION_ID = s.SESSION_ID) AS PREPARED_SCN,
            (SELECT MAX(c.SCN) FROM LOGMNR$CONTENTS c WHERE c.SESSION_ID = s.SESSION_ID) AS READ_SCN,
            (SELECT MAX(c.COMMIT_SCN) FROM LOGMNR$CONTENTS c WHERE c.SESSION_ID = s.SESSION_ID) AS LOW_MARK_SCN,
            (SELECT MAX(c.COMMIT_SCN) FROM LOGMNR$CONTENTS c WHERE c.SESSION_ID = s.SESSION_ID) AS CONSUMED_SCN,
            0 AS MAX_MEMORY_SIZE,
            0 AS USED_MEMORY_SIZE,
            0 AS BUILDER_WORK_SIZE,
            0 AS PREPARED_WORK_SIZE,
            0 AS AVAILABLE_WORK_SIZE,
            (SELECT COUNT(*) FROM LOGMNR$TRANSACTIONS t WHERE t.SESSION_ID = s.SESSION_ID) AS AVAILABLE_TXN,
            (SELECT COUNT(*) FROM LOGMNR$TRANSACTIONS t WHERE t.SESSION_ID = s.SESSION_ID AND t.STATUS = 'COMMITTED') AS AVAILABLE_COMMITTED_TXN,
            s.TOTAL_TRANSACTIONS AS DELIVERED_TXN,
            s.TOTAL_TRANSACTIONS AS DELIVERED_COMMITTED_TXN,
            0 AS PINNED_TXN,
            0 AS PINNED_COMMITTED_TXN,
            0 AS CHECKPOINT_INTERVAL,
            0 AS CON_ID
        FROM LOGMNR$SESSIONS s
        WHERE s.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)
        """;

    /**
     * Yields a row only when the newest session has a non-empty DICTIONARY_PATH; otherwise the
     * view is empty.
     */
    private static final String DICTIONARY_VIEW_SQL = """
        CREATE VIEW IF NOT EXISTS "V$LOGMNR_DICTIONARY" AS
        SELECT
            DICTIONARY_DB_NAME AS DB_NAME,
            NULL AS DB_ID,
            NULL AS DB_CREATED,
            START_TIME AS TIMESTAMP,
            NULL AS RESET_SCN,
            NULL AS RESET_SCN_TIME,
            NULL AS DB_VERSION_TIME,
            DICTIONARY_CHARSET AS DB_CHARACTER_SET,
            DICTIONARY_DB_VERSION AS DB_VERSION,
            NULL AS DB_STATUS,
            START_SCN AS DICTIONARY_SCN,
            NULL AS ENABLED_THREAD_MAP,
            START_SCN AS DB_TXN_SCN,
            DICTIONARY_PATH AS FILENAME,
            INFO,
            NULL AS STATUS,
            0 AS CON_ID
        FROM LOGMNR$SESSIONS
        WHERE SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)
          AND DICTIONARY_PATH IS NOT NULL
          AND DICTIONARY_PATH <> ''
        """;

    /**
     * Four name/value rows for the newest session with values cast to text: the totals stored by
     * endSession, a live count of INSERT, UPDATE and DELETE rows, and the summed FILE_SIZE of logs
     * whose STATUS is exactly 'PROCESSED', reported as 0 when there are none.
     */
    private static final String STATS_VIEW_SQL = """
        CREATE VIEW IF NOT EXISTS "V$LOGMNR_STATS" AS
        SELECT s.SESSION_ID, 'Redo Records Processed' AS NAME, CAST(s.TOTAL_RECORDS AS TEXT) AS VALUE, 0 AS CON_ID
        FROM LOGMNR$SESSIONS s
        WHERE s.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)
        UNION ALL
        SELECT s.SESSION_ID, 'Txns Delivered to Client', CAST(s.TOTAL_TRANSACTIONS AS TEXT), 0
        FROM LOGMNR$SESSIONS s
        WHERE s.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)
        UNION ALL
        SELECT s.SESSION_ID, 'DML records mined',
               CAST((SELECT COUNT(*) FROM LOGMNR$CONTENTS c
                     WHERE c.SESSION_ID = s.SESSION_ID
                       AND c.OPERATION IN ('INSERT', 'UPDATE', 'DELETE')) AS TEXT),
               0
        FROM LOGMNR$SESSIONS s
        WHERE s.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)
        UNION ALL
        SELECT s.SESSION_ID, 'Bytes of Redo Processed',
               CAST(COALESCE((SELECT SUM(l.FILE_SIZE) FROM LOGMNR$LOGFILES l
                              WHERE l.SESSION_ID = s.SESSION_ID
                                AND l.STATUS = 'PROCESSED'), 0) AS TEXT),
               0
        FROM LOGMNR$SESSIONS s
        WHERE s.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)
        """;

    /**
     * Creates in-memory repository.
     */
    public LogMinerRepository() throws SQLException {
        // Everything written to an in-memory database is gone once close runs.
        this(":memory:");
    }

    /**
     * Creates repository with specified database path.
     */
    public LogMinerRepository(String dbPath) throws SQLException {
        // Set before initialize, which builds the JDBC URL and its log message from it.
        this.dbPath = dbPath;
        initialize();
    }

    /**
     * Initializes database and creates tables.
     */
    private void initialize() throws SQLException {
        // Load SQLite JDBC driver
        try {
            // Loads the driver so DriverManager can resolve the jdbc:sqlite: URL; a missing jar
            // surfaces as an SQLException carrying the cause.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQLite JDBC driver not found. Please add sqlite-jdbc to classpath.", e);
        }

        connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);

        // Enable foreign keys and tune SQLite
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = ON");
            // WAL journaling lets readers work while a write is in progress; for a file database
            // it keeps -wal and -shm files next to dbPath.
            stmt.execute("PRAGMA journal_mode = WAL");
            // Under WAL, NORMAL syncs to disk less often than FULL, trading the last commits on
            // power loss for write speed.
            stmt.execute("PRAGMA synchronous = NORMAL");
            // A positive cache_size is a page count, so this connection may cache up to 10000
            // pages.
            stmt.execute("PRAGMA cache_size = 10000");
        }

        // Create tables
        createSchema();

        // Register MINE_VALUE and COLUMN_PRESENT functions (read from LOGMNR$RAW_DATA)
        registerFunctions();

        logger.info("LogMinerRepository initialized: " + dbPath);
    }

    /**
     * Registers custom SQL functions on this connection.
     */
    private void registerFunctions() throws SQLException {
        // Both functions are bound to this connection only and query LOGMNR$RAW_DATA through it at
        // call time, so they see rows written on this same connection.
        Function.create(connection, "MINE_VALUE", new MineValueFunction(connection));
        Function.create(connection, "COLUMN_PRESENT", new ColumnPresentFunction(connection));
    }

    /**
     * Creates all LOGMNR$ tables.
     */
    private void createSchema() throws SQLException {
        // The order matters: tables first, then missing columns, then the backfill that reads
        // those columns, then the indexes and views that name them; prepareStatements runs
        // afterwards because its statements list the added columns.
        try (Statement stmt = connection.createStatement()) {
            // Execute each table creation statement
            stmt.execute(SCHEMA_TABLE_SQL);
            stmt.execute(SESSIONS_TABLE_SQL);
            stmt.execute(LOGFILES_TABLE_SQL);
            stmt.execute(TRANSACTIONS_TABLE_SQL);
            // The contents table must exist before RAW_DATA, which references its RECORD_ID.
            stmt.execute(CONTENTS_TABLE_SQL);
            stmt.execute(RAW_DATA_TABLE_SQL);

            // Add columns that may be missing from existing databases
            addColumnIfMissing("LOGMNR$CONTENTS", "REDO_OPCODE", "INTEGER");
            // Each call checks the live column list first, so on a database just built from the
            // definitions above these are no-ops, and on an older file only absent columns are
            // added.
            addColumnIfMissing("LOGMNR$CONTENTS", "REDO_OPCODE_NAME", "TEXT");
            addColumnIfMissing("LOGMNR$CONTENTS", "SUB_SCN", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "THREAD_NUM", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "SEQUENCE_NUM", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "USERNAME", "TEXT");
            addColumnIfMissing("LOGMNR$CONTENTS", "OS_USERNAME", "TEXT");
            addColumnIfMissing("LOGMNR$CONTENTS", "MACHINE_NAME", "TEXT");
            addColumnIfMissing("LOGMNR$CONTENTS", "AUDIT_SESSIONID", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "SESSION_NUM", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "SERIAL_NUM", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "CLIENT_ID", "TEXT");
            addColumnIfMissing("LOGMNR$CONTENTS", "SESSION_INFO", "TEXT");
            addColumnIfMissing("LOGMNR$LOGFILES", "NEXT_TIME", "TEXT");
            addColumnIfMissing("LOGMNR$RAW_DATA", "COLUMN_NAME", "TEXT");
            // SQLite fills a column added with a constant default for existing rows too, so older
            // RAW_DATA rows read CHARSET_FORM as 0.
            addColumnIfMissing("LOGMNR$RAW_DATA", "CHARSET_FORM", "INTEGER DEFAULT 0");
            addColumnIfMissing("LOGMNR$SESSIONS", "OPTIONS_FLAGS", "INTEGER");
            addColumnIfMissing("LOGMNR$SESSIONS", "REQUESTED_START_TIME", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "REQUESTED_END_TIME", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_PATH", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_NAME", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_DB_NAME", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_DB_VERSION", "INTEGER");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_CHARSET", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_NCHARSET", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "REDO_DB_NAME", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "REDO_DBID", "INTEGER");
            addColumnIfMissing("LOGMNR$SESSIONS", "INFO", "TEXT");
            // Must follow the session ALTERs because its query filters on OPTIONS_FLAGS,
            // REQUESTED_START_TIME and the dictionary columns, which an older file would otherwise
            // lack.
            backfillSessionOptions();

            // Create indexes
            for (String idx : INDEX_SQL) {
                // Indexes come after the ALTERs because some name columns those steps may add,
                // such as SUB_SCN, REDO_OPCODE and COLUMN_NAME.
                stmt.execute(idx);
            }

            // Drop existing views first so the latest definitions are created
            stmt.execute("DROP VIEW IF EXISTS REDO_CONTENTS");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_CONTENTS\"");
            stmt.execute("DROP VIEW IF EXISTS REDO_LOGS");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_LOGS\"");
            stmt.execute("DROP VIEW IF EXISTS REDO_TRANSACTIONS");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_PARAMETERS\"");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_SESSION\"");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_DICTIONARY\"");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_STATS\"");
            // REDO_CONTENTS is created before V$LOGMNR_CONTENTS, which selects from it.
            stmt.execute(REDO_CONTENTS_VIEW_SQL);
            stmt.execute(LOGMNR_CONTENTS_VIEW_SQL);
            stmt.execute(REDO_LOGS_VIEW_SQL);
            stmt.execute(LOGMNR_LOGS_VIEW_SQL);
            stmt.execute(REDO_TRANSACTIONS_VIEW_SQL);
            stmt.execute(PARAMETERS_VIEW_SQL);
            stmt.execute(SESSION_VIEW_SQL);
            stmt.execute(DICTIONARY_VIEW_SQL);
            // All views are rebuilt on every open, so a change to any view text takes effect the
            // next time a database is opened.
            stmt.execute(STATS_VIEW_SQL);

            // Store/upgrade schema version idempotently
            stmt.execute("INSERT OR REPLACE INTO LOGMNR$SCHEMA (KEY, VALUE) VALUES ('version', '10')");
        }

        // SQLite checks column names when a statement is prepared, so these must be prepared after
        // the columns above exist.
        prepareStatements();
    }

    private void addColumnIfMissing(String tableName, String columnName, String columnType) throws SQLException {
        boolean exists = false;
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + tableName + ")")) {
            while (rs.next()) {
                // Example: an existing column named redo_opcode matches "REDO_OPCODE", so no
                // second ALTER is attempted.
                if (columnName.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType);
            }
        }
    }

    /**
     * Fills missing session columns from the JSON stored in OPTIONS.
     */
    private void backfillSessionOptions() throws SQLException {
        // Updates are gathered first and applied only after the SELECT's result set and statement
        // are closed, so the UPDATE batch never runs while a cursor over the same table is open.
        List<SessionUpdate> updates = new ArrayList<>();
        // Picks sessions that have stored OPTIONS text and at least one of the listed columns
        // still NULL.
        String sql = """
            SELECT SESSION_ID, OPTIONS
            FROM LOGMNR$SESSIONS
            WHERE OPTIONS IS NOT NULL
              AND (OPTIONS_FLAGS IS NULL
                   OR REQUESTED_START_TIME IS NULL
                   OR REQUESTED_END_TIME IS NULL
                   OR DICTIONARY_PATH IS NULL
                   OR DICTIONARY_NAME IS NULL)
            """;

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                SessionUpdate update = buildSessionUpdate(rs.getLong("SESSION_ID"), rs.getString("OPTIONS"));
                // Rows whose JSON yields no usable key are dropped, so each session that remains
                // in the list gets a real fill-in.
                if (update.hasAnyValue()) {
                    updates.add(update);
                }
            }
        }

        // With nothing to fill, the UPDATE is never prepared.
        if (updates.isEmpty()) {
            return;
        }

        // COALESCE(column, ?) fills only NULL columns and never overwrites a stored value, so
        // repeating this on every open changes nothing after the first time. Example: a row with
        // START_SCN 500 and NULL OPTIONS_FLAGS, given {"startScn":700,"options":4}, keeps 500 and
        // gets flags 4.
        try (PreparedStatement ps = connection.prepareStatement("""
            UPDATE LOGMNR$SESSIONS
            SET START_SCN = COALESCE(START_SCN, ?),
                END_SCN = COALESCE(END_SCN, ?),
                OPTIONS_FLAGS = COALESCE(OPTIONS_FLAGS, ?),
                REQUESTED_START_TIME = COALESCE(REQUESTED_START_TIME, ?),
                REQUESTED_END_TIME = COALESCE(REQUESTED_END_TIME, ?),
                DICTIONARY_PATH = COALESCE(DICTIONARY_PATH, ?),
                DICTIONARY_NAME = COALESCE(DICTIONARY_NAME, ?)
            WHERE SESSION_ID = ?
            """)) {
            for (SessionUpdate update : updates) {
                ps.setObject(1, update.startScn);
                ps.setObject(2, update.endScn);
                ps.setObject(3, update.options);
                ps.setString(4, update.startTime);
                ps.setString(5, update.endTime);
                ps.setString(6, update.dictionaryPath);
                ps.setString(7, update.dictionaryName);
                // The session key fills the eighth placeholder, the one in the WHERE clause.
                ps.setLong(8, update.startSessionId);
                ps.addBatch();
            }
            // All collected sessions are updated in one batch.
            ps.executeBatch();
        }
    }

    /**
     * Builds a fill-in record from the OPTIONS text by plain key searches rather than a JSON
     * parser; each missing or malformed key leaves its field null.
     */
    private SessionUpdate buildSessionUpdate(long startSessionId, String options) {
        SessionUpdate update = new SessionUpdate(startSessionId);
        // The "options" key supplies OPTIONS_FLAGS and is read as an int.
        update.options = parseIntOption(options, "options");
        update.startScn = parseLongOption(options, "startScn");
        update.endScn = parseLongOption(options, "endScn");
        update.startTime = findJsonString(options, "startTime");
        update.endTime = findJsonString(options, "endTime");
        update.dictionaryPath = findJsonString(options, "dictionaryPath");
        update.dictionaryName = findJsonString(options, "dictionaryName");
        return update;
    }

    /**
     * Reads the number as a long and narrows it only when it fits. Example: "options":4 gives 4,
     * while "options":3000000000 parses as a long but exceeds Integer.MAX_VALUE, so the result is
     * null.
     */
    private Integer parseIntOption(String json, String key) {
        Long value = parseLongOption(json, key);
        if (value == null) {
            return null;
        }
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value.intValue() : null;
    }

    /**
     * Returns null both when the key is absent and when the captured run does not parse, such as
     * "-" alone, "1-2" or a number beyond the long range.
     */
    private Long parseLongOption(String json, String key) {
        String text = findJsonNumber(json, key);
        if (text == null) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Finds the first occurrence of "key": with no space after the colon and captures the run of
     * digits and minus signs that follows. Example: in {"startScn":1234,"endScn":5678} the key
     * startScn yields "1234"; with a space after the colon, or a quoted number, the run is empty
     * and the result is null.
     */
    private String findJsonNumber(String json, String key) {
        if (json == null) {
            return null;
        }
        String token = "\"" + key + "\":";
        int start = json.indexOf(token);
        if (start < 0) {
            return null;
        }
        start += token.length();
        int end = start;
        while (end < json.length()) {
            char ch = json.charAt(end);
            if (!(ch >= '0' && ch <= '9') && ch != '-') {
                break;
            }
            end++;
        }
        // An empty run means the value is not a bare number.
        return end > start ? json.substring(start, end) : null;
    }

    /**
     * Finds the first "key":" with no spaces and reads the string value up to the first unescaped
     * quote, decoding JSON escapes. It returns null when the key is absent, when the value is not
     * a string, or when no closing quote follows.
     */
    private String findJsonString(String json, String key) {
        if (json == null) {
            return null;
        }
        String token = "\"" + key + "\":\"";
        int start = json.indexOf(token);
        if (start < 0) {
            return null;
        }
        start += token.length();
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        for (int i = start; i < json.length(); i++) {
            char ch = json.charAt(i);
            // The character after a backslash is always appended in decoded form and never ends
            // the value, so an escaped quote stays part of the text.
            if (escaped) {
                switch (ch) {
                    case '"' -> out.append('"');
                    case '\\' -> out.append('\\');
                    case '/' -> out.append('/');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        // The test i + 4 < length guarantees that the four characters after the u
                        // exist; valid hex appends the one char they encode, and in both branches
                        // i moves past them, with invalid hex kept literally as a backslash, u and
                        // those four characters.
                        if (i + 4 < json.length()) {
                            String hex = json.substring(i + 1, i + 5);
                            try {
                                out.append((char) Integer.parseInt(hex, 16));
                                i += 4;
                            } catch (NumberFormatException e) {
                                out.append("\\u").append(hex);
                                i += 4;
                            }
                        } else {
                            // Near the end of the text there are too few characters for an escape,
                            // so a literal backslash-u is kept and the loop carries on with what
                            // remains.
                            out.append("\\u");
                        }
                    }
                    // Any other escaped character is kept as itself without its backslash.
                    default -> out.append(ch);
                }
                escaped = false;
                continue;
            }
            if (ch == '\\') {
                escaped = true;
                continue;
            }
            if (ch == '"') {
                return out.toString();
            }
            out.append(ch);
        }
        // Running off the end without a closing quote means the value is cut short, so no partial
        // text is returned.
        return null;
    }

    /**
     * Carries the values parsed from one session's OPTIONS JSON into backfillSessionOptions;
     * startSessionId is the SESSION_ID used in the UPDATE's WHERE clause, and every other field is
     * nullable so an absent key leaves its column as it is.
     */
    private static final class SessionUpdate {
        private final long startSessionId;
        private Long startScn;
        private Long endScn;
        private Integer options;
        private String startTime;
        private String endTime;
        private String dictionaryPath;
        private String dictionaryName;

        private SessionUpdate(long startSessionId) {
            this.startSessionId = startSessionId;
        }

        /**
         * Any single value is enough; START_SCN and END_SCN count here even though the selecting
         * query does not test those columns.
         */
        private boolean hasAnyValue() {
            return startScn != null
                || endScn != null
                || options != null
                || startTime != null
                || endTime != null
                || dictionaryPath != null
                || dictionaryName != null;
        }
    }

    /**
     * Prepares reusable insert and update statements.
     */
    private void prepareStatements() throws SQLException {
        // The 54 columns here and the 54 setter calls in insertRecord are matched purely by
        // position, so they must keep the same order and count; RETURN_GENERATED_KEYS lets
        // immediate inserts read the new RECORD_ID.
        insertContentsStatement = connection.prepareStatement("""
            INSERT INTO LOGMNR$CONTENTS (
                SESSION_ID, SCN, SUB_SCN, START_SCN, COMMIT_SCN,
                TIMESTAMP, START_TIMESTAMP, COMMIT_TIMESTAMP,
                XID, XIDUSN, XIDSLT, XIDSQN,
                PXID,
                USERNAME, OS_USERNAME, MACHINE_NAME, AUDIT_SESSIONID,
                SESSION_NUM, SERIAL_NUM, CLIENT_ID, SESSION_INFO,
                OPERATION, OPERATION_CODE, REDO_OPCODE, REDO_OPCODE_NAME,
                SEG_OWNER, SEG_NAME, TABLE_NAME, SEG_TYPE, SEG_TYPE_NAME, TABLE_SPACE,
                DATA_OBJNO, DATA_OBJVNO, DATA_OBJDNO, ROW_ID,
                SQL_REDO, SQL_UNDO,
                RS_ID, SSN, CSF,
                REDO_VALUE, UNDO_VALUE,
                STATUS, INFO,
                ROLLBACK, RBASQN, RBABLK, RBABYTE,
                FILE_OFFSET, LOG_FILE_ID, THREAD_NUM, SEQUENCE_NUM,
                SRC_CON_ID, CON_ID
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """, Statement.RETURN_GENERATED_KEYS);

        // Every new row starts as 'ACTIVE'; OR IGNORE turns a duplicate XID into a silent no-op
        // instead of a constraint error.
        insertTransactionStatement = connection.prepareStatement("""
            INSERT OR IGNORE INTO LOGMNR$TRANSACTIONS (
                XID, SESSION_ID, XIDUSN, XIDSLT, XIDSQN, START_SCN, START_TIMESTAMP, STATUS
            ) VALUES (?, ?, ?, ?, ?, ?, ?, 'ACTIVE')
            """);

        // A call with no matching row changes nothing and raises no error.
        updateTransactionStatement = connection.prepareStatement("""
            UPDATE LOGMNR$TRANSACTIONS
            SET COMMIT_SCN = ?, COMMIT_TIMESTAMP = ?, STATUS = ?, OPERATION_COUNT = ?, REDO_SIZE = ?
            WHERE XID = ? AND SESSION_ID = ?
            """);

        // STATUS is fixed at 'ADDED' here; updateLogFileStatus replaces it later.
        insertLogFileStatement = connection.prepareStatement("""
            INSERT INTO LOGMNR$LOGFILES (
                SESSION_ID, FILE_PATH, FILE_SIZE, FIRST_CHANGE, NEXT_CHANGE,
                FIRST_TIME, NEXT_TIME, SEQUENCE_NUM, THREAD_NUM, STATUS
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'ADDED')
            """, Statement.RETURN_GENERATED_KEYS);

        insertRawDataStatement = connection.prepareStatement("""
            INSERT INTO LOGMNR$RAW_DATA (
                RECORD_ID, COLUMN_ID, COLUMN_NAME, IS_REDO, COLUMN_DATA, DATA_TYPE, CHARSET_FORM, DATA_LENGTH
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """);
    }

    /**
     * Starts a new LogMiner session.
     * @return session ID
     */
    public long startSession(String options) throws SQLException {
        // START_TIME comes from SQLite's datetime('now'), which is UTC text in YYYY-MM-DD HH:MM:SS
        // form.
        try (PreparedStatement stmt = connection.prepareStatement(
                "INSERT INTO LOGMNR$SESSIONS (START_TIME, OPTIONS) VALUES (datetime('now'), ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, options);
            stmt.executeUpdate();

            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    // Storing the new key redirects all later writes of this instance to the new
                    // session; the earlier session row stays, and the views switch to this one
                    // because it now has the highest id.
                    sessionId = rs.getLong(1);
                    logger.info("Started LogMiner session: " + sessionId);
                    return sessionId;
                }
            }
        }
        // Reached only when the insert returns no generated key.
        throw new SQLException("Failed to create session");
    }

    /**
     * Starts a new LogMiner session with full options.
     * @param options LogMiner options configuration
     * @return session ID
     */
    public long startSessionWithOptions(LogMinerOptions options) throws SQLException {
        // With no options the row matches startSession(null): only START_TIME is set.
        if (options == null) {
            return startSession((String) null);
        }

        try (PreparedStatement stmt = connection.prepareStatement("""
            INSERT INTO LOGMNR$SESSIONS (
                START_TIME, OPTIONS, START_SCN, END_SCN, OPTIONS_FLAGS,
                REQUESTED_START_TIME, REQUESTED_END_TIME, DICTIONARY_PATH, DICTIONARY_NAME
            ) VALUES (datetime('now'), ?, ?, ?, ?, ?, ?, ?, ?)
            """, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, options.getOptionsString());
            // bindNullableLong stores both an absent SCN and an SCN of 0 as NULL, so a 0 start SCN
            // is saved as no bound at all.
            bindNullableLong(stmt, 2, options.getStartScn() != null ? options.getStartScn().getRawValue() : null);
            bindNullableLong(stmt, 3, options.getEndScn() != null ? options.getEndScn().getRawValue() : null);
            // The flags are always stored, even when 0, unlike the SCNs above.
            stmt.setInt(4, options.getOptionsFlags());
            stmt.setString(5, options.getStartTime());
            stmt.setString(6, options.getEndTime());
            stmt.setString(7, options.getDictionaryPath());
            stmt.setString(8, options.getDictionaryName());
            stmt.executeUpdate();

            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    sessionId = rs.getLong(1);
                    logger.info("Started LogMiner session: " + sessionId);
                    return sessionId;
                }
            }
        }
        throw new SQLException("Failed to create session");
    }

    /**
     * Ends the current session.
     */
    public void endSession(long totalRecords, long totalTransactions) throws SQLException {
        // Queued records are written first, so they are in the table before the session is marked
        // COMPLETED.
        flushBatch();

        try (PreparedStatement stmt = connection.prepareStatement("""
            UPDATE LOGMNR$SESSIONS
            SET END_TIME = datetime('now'), STATUS = 'COMPLETED',
                TOTAL_RECORDS = ?, TOTAL_TRANSACTIONS = ?
            WHERE SESSION_ID = ?
            """)) {
            // The totals are the caller's figures, not counted here; V$LOGMNR_STATS and
            // V$LOGMNR_SESSION report them as delivered counts.
            stmt.setLong(1, totalRecords);
            stmt.setLong(2, totalTransactions);
            // Only the session in sessionId is ended, and the field keeps its value, so later
            // writes still land in this completed session until another is started.
            stmt.setLong(3, sessionId);
            stmt.executeUpdate();
        }

        logger.info("Ended LogMiner session: " + sessionId + ", records: " + totalRecords +
                ", transactions: " + totalTransactions);
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Overwrites the current session's dictionary columns on every call; blank strings are stored
     * as NULL and a version of 0 or less is stored as NULL.
     */
    public void updateDictionary(String dbName, Integer dbVersion, String charset, String nCharset)
            throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement("""
            UPDATE LOGMNR$SESSIONS
            SET DICTIONARY_DB_NAME = ?,
                DICTIONARY_DB_VERSION = ?,
                DICTIONARY_CHARSET = ?,
                DICTIONARY_NCHARSET = ?
            WHERE SESSION_ID = ?
            """)) {
            stmt.setString(1, trimToNull(dbName));
            if (dbVersion != null && dbVersion > 0) {
                stmt.setInt(2, dbVersion);
            } else {
                stmt.setNull(2, Types.INTEGER);
            }
            stmt.setString(3, trimToNull(charset));
            stmt.setString(4, trimToNull(nCharset));
            stmt.setLong(5, sessionId);
            stmt.executeUpdate();
        }
    }

    /**
     * Unlike updateDictionary, the first stored values win, because COALESCE keeps an existing
     * REDO_DB_NAME or REDO_DBID. Example: called with "DB1" and then "DB2", the row keeps DB1; a
     * blank name or a non-positive id binds NULL and leaves the column as it was.
     */
    public void updateRedoSource(String redoDbName, Long redoDbId) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement("""
            UPDATE LOGMNR$SESSIONS
            SET REDO_DB_NAME = COALESCE(REDO_DB_NAME, ?),
                REDO_DBID = COALESCE(REDO_DBID, ?)
            WHERE SESSION_ID = ?
            """)) {
            stmt.setString(1, trimToNull(redoDbName));
            if (redoDbId != null && redoDbId > 0) {
                stmt.setLong(2, redoDbId);
            } else {
                stmt.setNull(2, Types.BIGINT);
            }
            stmt.setLong(3, sessionId);
            stmt.executeUpdate();
        }
    }

    /**
     * Appends a trimmed message to the session's INFO, separated by "; ", and skips it when INFO
     * already contains it as a substring. Example: empty INFO plus "a" gives "a", then "b" gives
     * "a; b", and "a" again leaves "a; b". Blank input returns before any SQL runs.
     */
    public void appendInfo(String info) throws SQLException {
        String value = trimToNull(info);
        if (value == null) {
            return;
        }
        try (PreparedStatement stmt = connection.prepareStatement("""
            UPDATE LOGMNR$SESSIONS
            SET INFO = CASE
                WHEN INFO IS NULL OR INFO = '' THEN ?
                WHEN INSTR(INFO, ?) > 0 THEN INFO
                ELSE INFO || '; ' || ?
            END
            WHERE SESSION_ID = ?
            """)) {
            stmt.setString(1, value);
            stmt.setString(2, value);
            stmt.setString(3, value);
            stmt.setLong(4, sessionId);
            stmt.executeUpdate();
        }
    }

    /**
     * Adds a log file to the session.
     */
    public long addLogFile(String path, long size, long firstScn, long nextScn,
                          String firstTime, int sequence, int thread) throws SQLException {
        // Delegates with no next time, so NEXT_TIME is stored as NULL.
        return addLogFile(path, size, firstScn, nextScn, firstTime, null, sequence, thread);
    }

    /**
     * Adds a log file to the session.
     */
    public long addLogFile(String path, long size, long firstScn, long nextScn,
                          String firstTime, String nextTime, int sequence, int thread) throws SQLException {
        // sessionId is the foreign key here, so a session must already be started or the insert
        // fails.
        insertLogFileStatement.setLong(1, sessionId);
        insertLogFileStatement.setString(2, path);
        insertLogFileStatement.setLong(3, size);
        insertLogFileStatement.setLong(4, firstScn);
        insertLogFileStatement.setLong(5, nextScn);
        insertLogFileStatement.setString(6, firstTime);
        insertLogFileStatement.setString(7, nextTime);
        insertLogFileStatement.setInt(8, sequence);
        insertLogFileStatement.setInt(9, thread);
        insertLogFileStatement.executeUpdate();

        try (ResultSet rs = insertLogFileStatement.getGeneratedKeys()) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        // Reached only when the insert returns no generated key.
        throw new SQLException("Failed to add log file");
    }

    /**
     * Updates log file status after processing.
     */
    public void updateLogFileStatus(long fileId, String status, int blocksProcessed, int recordsFound)
            throws SQLException {
        // Updates by FILE_ID alone, whatever session owns the file. The status text drives the
        // views: an 'ERROR' prefix marks the file as failed in V$LOGMNR_LOGS, and only 'PROCESSED'
        // files add to the redo byte total in V$LOGMNR_STATS.
        try (PreparedStatement stmt = connection.prepareStatement(
                "UPDATE LOGMNR$LOGFILES SET STATUS = ?, BLOCKS_PROCESSED = ?, RECORDS_FOUND = ? WHERE FILE_ID = ?")) {
            stmt.setString(1, status);
            stmt.setInt(2, blocksProcessed);
            stmt.setInt(3, recordsFound);
            stmt.setLong(4, fileId);
            stmt.executeUpdate();
        }
    }

    /**
     * Inserts a parsed redo record.
     */
    public long insertRecord(LogMinerContentsRecord record) throws SQLException {
        // Always batches and so always returns -1; callers that need RECORD_ID for insertRawData
        // or updateRedoValues must use immediate mode.
        return insertRecord(record, false);
    }

    /**
     * Inserts a parsed redo record, optionally flushing immediately.
     *
     * @param record The record to insert
     * @param immediate If true, bypass batching and insert immediately
     * @return The generated RECORD_ID (or -1 if batched)
     */
    public long insertRecord(LogMinerContentsRecord record, boolean immediate) throws SQLException {
        // Writing the queued records first keeps RECORD_IDs in the order the records were passed
        // in, with this one after all earlier ones.
        if (immediate) {
            // Flush any pending batch first to ensure consistency
            flushBatch();
        }

        // idx walks the placeholders 1 to 54 in column-list order; adding a column means adding it
        // to the INSERT at the same position as its setter here.
        int idx = 1;
        insertContentsStatement.setLong(idx++, sessionId);
        insertContentsStatement.setLong(idx++, record.scn);
        insertContentsStatement.setInt(idx++, record.redoThread);
        // bindNullableLong stores a 0 as NULL, so these two positions hold NULL for a record whose
        // value is 0; the three bindNullableInt positions below follow the same rule.
        bindNullableLong(insertContentsStatement, idx++, record.startScn);
        bindNullableLong(insertContentsStatement, idx++, record.commitScn);
        insertContentsStatement.setString(idx++, record.timestamp);
        insertContentsStatement.setString(idx++, record.sqlRedo);
        insertContentsStatement.setString(idx++, record.sqlUndo);
        insertContentsStatement.setString(idx++, record.xid);
        insertContentsStatement.setInt(idx++, record.xidUsn);
        insertContentsStatement.setInt(idx++, record.xidSlot);
        insertContentsStatement.setLong(idx++, record.xidSqn);
        insertContentsStatement.setString(idx++, record.transaction);
        insertContentsStatement.setString(idx++, record.username);
        insertContentsStatement.setString(idx++, record.osUserName);
        insertContentsStatement.setString(idx++, record.machineName);
        bindNullableInt(insertContentsStatement, idx++, record.auditSessionId);
        bindNullableInt(insertContentsStatement, idx++, record.sessionNumber);
        bindNullableInt(insertContentsStatement, idx++, record.serialNumber);
        insertContentsStatement.setString(idx++, record.clientId);
        insertContentsStatement.setString(idx++, record.sessionInfo);
        insertContentsStatement.setString(idx++, record.operation);
        insertContentsStatement.setInt(idx++, record.operationCode);
        insertContentsStatement.setInt(idx++, record.redoKind);
        insertContentsStatement.setString(idx++, record.operationGroup);
        insertContentsStatement.setString(idx++, record.tableOwner);
        insertContentsStatement.setString(idx++, record.fullTableName);
        insertContentsStatement.setString(idx++, record.tableName);
        insertContentsStatement.setInt(idx++, record.objectTypeCode);
        insertContentsStatement.setString(idx++, record.objectTypeName);
        insertContentsStatement.setString(idx++, record.tableAlias);
        insertContentsStatement.setInt(idx++, record.objectId);
        insertContentsStatement.setInt(idx++, record.flagsA);
        insertContentsStatement.setInt(idx++, record.flagsB);
        insertContentsStatement.setString(idx++, record.dataObjectFullId);
        insertContentsStatement.setString(idx++, record.sqlStatement);
        insertContentsStatement.setString(idx++, record.sqlUndoStatement);
        insertContentsStatement.setString(idx++, record.rba);
        insertContentsStatement.setInt(idx++, record.sequence);
        insertContentsStatement.setInt(idx++, record.lastRecord);
        insertContentsStatement.setLong(idx++, record.recordLength);
        insertContentsStatement.setLong(idx++, record.endOffset);
        insertContentsStatement.setInt(idx++, record.status);
        insertContentsStatement.setString(idx++, record.message);
        insertContentsStatement.setInt(idx++, record.rollbackFlag);
        insertContentsStatement.setInt(idx++, record.blockOffset);
        insertContentsStatement.setInt(idx++, record.blockNumber);
        insertContentsStatement.setInt(idx++, record.blockByteOffset);
        insertContentsStatement.setLong(idx++, record.offsetBytes);
        insertContentsStatement.setLong(idx++, record.rowOffset);
        insertContentsStatement.setInt(idx++, record.sizeBytes);
        insertContentsStatement.setInt(idx++, record.sizeBlocks);
        insertContentsStatement.setInt(idx++, record.rbaSequence);
        insertContentsStatement.setInt(idx++, record.threadSequence);

        if (immediate) {
            // Execute immediately and get generated ID
            insertContentsStatement.executeUpdate();
            // The generated key of this single-row insert is the new RECORD_ID.
            try (ResultSet rs = insertContentsStatement.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
            throw new SQLException("Failed to get generated LOGMNR$CONTENTS record ID");
        } else {
            // Queued rows are not in the table and not visible to any query until flushBatch runs.
            insertContentsStatement.addBatch();
            pendingBatchCount++;

            // Example: with BATCH_SIZE 1000, calls 1 to 999 only queue; the 1000th call queues and
            // then writes all 1000 rows and resets the count to 0.
            if (pendingBatchCount >= BATCH_SIZE) {
                flushBatch();
            }
            return -1; // Batched - no ID available yet
        }
    }

    /**
     * Flushes pending batch inserts.
     */
    public void flushBatch() throws SQLException {
        // Does nothing when the queue is empty, so the query methods can call it before every read
        // at no cost.
        if (pendingBatchCount > 0) {
            insertContentsStatement.executeBatch();
            // In auto-commit mode executeBatch commits on its own; otherwise the rows are
            // committed here, which also commits any other pending work on this connection.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            // Reset only after executeBatch returns; if it throws, the count keeps its value.
            pendingBatchCount = 0;
        }
    }

    /**
     * Treats 0 as absent: null and 0 both bind SQL NULL, any other value binds as a long. Example:
     * 0 becomes NULL and 17 is stored as 17.
     */
    private void bindNullableLong(PreparedStatement stmt, int idx, Long value) throws SQLException {
        if (value == null || value == 0) {
            stmt.setNull(idx, Types.INTEGER);
        } else {
            stmt.setLong(idx, value);
        }
    }

    /**
     * Same rule for int values: null and 0 bind NULL, anything else binds as an int.
     */
    private void bindNullableInt(PreparedStatement stmt, int idx, Integer value) throws SQLException {
        if (value == null || value == 0) {
            stmt.setNull(idx, Types.INTEGER);
        } else {
            stmt.setInt(idx, value);
        }
    }

    /**
     * Example: "  ORCL " becomes "ORCL", while null, "" and "   " all become null.
     */
    private static String trimToNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Inserts a transaction.
     */
    public void insertTransaction(Xid xid, Uint64Value startScn, String startTimestamp) throws SQLException {
        // The text form of the Xid is the primary key, and the three numeric parts come from
        // getHigh16, getMid16 and getLow32.
        insertTransactionStatement.setString(1, xid.toString());
        insertTransactionStatement.setLong(2, sessionId);
        insertTransactionStatement.setInt(3, xid.getHigh16());
        insertTransactionStatement.setInt(4, xid.getMid16());
        insertTransactionStatement.setLong(5, xid.getLow32());
        // startScn is dereferenced, so it must be non-null; unlike the contents inserts, an SCN of
        // 0 is stored here as 0.
        insertTransactionStatement.setLong(6, startScn.getRawValue());
        insertTransactionStatement.setString(7, startTimestamp);
        insertTransactionStatement.executeUpdate();
    }

    /**
     * Updates a transaction on commit/rollback.
     */
    public void updateTransaction(Xid xid, Uint64Value commitScn, String commitTimestamp,
                                  String status, int operationCount, long redoSize) throws SQLException {
        // commitScn is dereferenced, so it must be non-null.
        updateTransactionStatement.setLong(1, commitScn.getRawValue());
        updateTransactionStatement.setString(2, commitTimestamp);
        updateTransactionStatement.setString(3, status);
        updateTransactionStatement.setInt(4, operationCount);
        updateTransactionStatement.setLong(5, redoSize);
        // Uses the same Xid text form as insertTransaction, which is how the two calls find the
        // same row.
        updateTransactionStatement.setString(6, xid.toString());
        updateTransactionStatement.setLong(7, sessionId);
        updateTransactionStatement.executeUpdate();
    }

    /**
     * Inserts raw column data for MINE_VALUE function.
     */
    public void insertRawData(long recordId, int columnId, boolean isRedo,
                             byte[] data, int dataType) throws SQLException {
        // Delegates with no column name and charset form 0.
        insertRawData(recordId, columnId, null, isRedo, data, dataType, 0);
    }

    /**
     * Inserts raw column data and stores the column name for lookup.
     */
    public void insertRawData(long recordId, int columnId, String columnName, boolean isRedo,
                              byte[] data, int dataType) throws SQLException {
        // Delegates with charset form 0, so the value is decoded with the database character set.
        insertRawData(recordId, columnId, columnName, isRedo, data, dataType, 0);
    }

    /**
     * Inserts raw column data with explicit character set form.
     * @param charsetForm character set form used when decoding the value
     */
    public void insertRawData(long recordId, int columnId, String columnName, boolean isRedo,
                              byte[] data, int dataType, int charsetForm) throws SQLException {
        // recordId must be an existing RECORD_ID: foreign keys are enforced, so the -1 returned by
        // a batched insertRecord fails this insert.
        insertRawDataStatement.setLong(1, recordId);
        insertRawDataStatement.setInt(2, columnId);
        // The SQL functions compare this name through UPPER, so a lookup by name ignores case.
        insertRawDataStatement.setString(3, columnName);
        insertRawDataStatement.setInt(4, isRedo ? 1 : 0);
        insertRawDataStatement.setBytes(5, data);
        insertRawDataStatement.setInt(6, dataType);
        insertRawDataStatement.setInt(7, charsetForm);
        // DATA_LENGTH is the byte count, and 0 when data is null.
        insertRawDataStatement.setInt(8, data != null ? data.length : 0);
        insertRawDataStatement.executeUpdate();
    }

    /**
     * Updates REDO_VALUE and UNDO_VALUE columns for a record.
     * Sets REDO_VALUE to positive RECORD_ID and UNDO_VALUE to negative RECORD_ID.
     */
    public void updateRedoValues(long recordId) throws SQLException {
        // Ties a record to its RAW_DATA rows through the sign of the reference. Example: record 42
        // gets REDO_VALUE 42 and UNDO_VALUE -42, and MINE_VALUE(-42, 'COL_3') then reads RECORD_ID
        // 42 with IS_REDO 0 and column 3.
        try (PreparedStatement stmt = connection.prepareStatement(
                "UPDATE LOGMNR$CONTENTS SET REDO_VALUE = ?, UNDO_VALUE = ? WHERE RECORD_ID = ?")) {
            stmt.setLong(1, recordId);   // Positive for REDO value
            stmt.setLong(2, -recordId);  // Negative for UNDO value
            stmt.setLong(3, recordId);
            stmt.executeUpdate();
        }
    }

    /**
     * Executes a query and returns results.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        // The caller must close the returned result set; closeOnCompletion then closes its
        // statement as well.
        flushBatch(); // Ensure all data is written before querying
        Statement stmt = connection.createStatement();
        stmt.closeOnCompletion();
        return stmt.executeQuery(sql);
    }

    /**
     * Prepares and executes a parameterized query.
     */
    public ResultSet query(String sql, Object... params) throws SQLException {
        // Parameters are bound in order, 1-based, through setObject.
        flushBatch();
        PreparedStatement stmt = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt.executeQuery();
    }

    /**
     * Gets count of records in LOGMNR$CONTENTS.
     */
    public long countRecords(String whereClause) throws SQLException {
        // Counts only this instance's session. whereClause is appended after AND as raw SQL, so it
        // must be a complete condition on LOGMNR$CONTENTS columns, such as OPERATION = 'INSERT';
        // null or empty gives the session total.
        flushBatch();
        String sql = "SELECT COUNT(*) FROM LOGMNR$CONTENTS WHERE SESSION_ID = ?";
        if (whereClause != null && !whereClause.isEmpty()) {
            sql += " AND " + whereClause;
        }
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, sessionId);
            try (ResultSet rs = stmt.executeQuery()) {
                // A COUNT query always returns one row, so the 0 fallback is only a guard.
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /**
     * Gets all distinct operations in the session.
     */
    public List<String> listOperations() throws SQLException {
        // Reads only rows already in the table; it does not call flushBatch, so records still in
        // the queue are not listed. The result is sorted with one entry per operation.
        List<String> operations = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT DISTINCT OPERATION FROM LOGMNR$CONTENTS WHERE SESSION_ID = ? ORDER BY OPERATION")) {
            stmt.setLong(1, sessionId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    operations.add(rs.getString(1));
                }
            }
        }
        return operations;
    }

    /**
     * Gets all tables referenced in the session.
     */
    public List<String[]> listTables() throws SQLException {
        // Each entry is {owner, table, row count as text}; rows without a TABLE_NAME are left out,
        // and the owner may be null.
        List<String[]> tables = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement("""
            SELECT DISTINCT SEG_OWNER, TABLE_NAME, COUNT(*) as CNT
            FROM LOGMNR$CONTENTS
            WHERE SESSION_ID = ? AND TABLE_NAME IS NOT NULL
            GROUP BY SEG_OWNER, TABLE_NAME
            ORDER BY SEG_OWNER, TABLE_NAME
            """)) {
            stmt.setLong(1, sessionId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tables.add(new String[] {
                        rs.getString(1),
                        rs.getString(2),
                        String.valueOf(rs.getLong(3))
                    });
                }
            }
        }
        return tables;
    }

    /**
     * MINE_VALUE SQL function implementation.
     * Signature: MINE_VALUE(value, column_name)
     * - value: positive RECORD_ID for REDO, negative RECORD_ID for UNDO, 0 if data not available
     * - column_name: 'OWNER.TABLE.COL_N', 'COL_N', 'N', or a column name
     */
    private static final class MineValueFunction extends Function {
        /**
         * The repository's own connection, so the lookup sees rows written through it.
         */
        private final Connection connection;

        MineValueFunction(Connection connection) {
            this.connection = connection;
        }

        /**
         * Returns NULL for a 0 reference, an unparsable column, a missing row or NULL data, and
         * decoded text otherwise.
         */
        @Override
        protected void xFunc() throws SQLException {
            if (args() < 2) {
                throw new SQLException("MINE_VALUE requires value reference and column name");
            }

            long valueRef = value_long(0);
            if (valueRef == 0) {
                result(); // NULL
                return;
            }

            String columnRef = value_text(1);
            ColumnRef column = ColumnRef.parse(columnRef);
            if (column == null) {
                result(); // NULL
                return;
            }

            // The magnitude is the RECORD_ID and the sign picks the side; example: -42 gives
            // record 42 and isRedo false.
            long recordId = Math.abs(valueRef);
            boolean isRedo = valueRef > 0;

            // A numeric reference matches COLUMN_ID n or COLUMN_NAME 'COL_n'; a named one matches
            // the upper-cased COLUMN_NAME. If the id and the name match different rows, ORDER BY
            // COLUMN_ID LIMIT 1 returns the lowest id.
            try (PreparedStatement ps = connection.prepareStatement("""
                SELECT COLUMN_DATA, DATA_TYPE, CHARSET_FORM
                FROM LOGMNR$RAW_DATA
                WHERE RECORD_ID = ?
                  AND IS_REDO = ?
                  AND (
                      COLUMN_ID = ?
                      OR (? IS NOT NULL AND UPPER(COLUMN_NAME) = ?)
                  )
                ORDER BY COLUMN_ID
                LIMIT 1
                """)) {
                ps.setLong(1, recordId);
                ps.setInt(2, isRedo ? 1 : 0);
                ps.setInt(3, column.columnId);
                // The name is bound twice, once for the IS NOT NULL test and once for the
                // comparison; ColumnRef.parse always yields a non-null name, so the name branch is
                // always tried.
                ps.setString(4, column.columnName);
                ps.setString(5, column.columnName);

                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        byte[] data = rs.getBytes("COLUMN_DATA");
                        if (data == null) {
                            result(); // NULL
                            return;
                        }

                        int dataType = rs.getInt("DATA_TYPE");
                        int charsetForm = rs.getInt("CHARSET_FORM");
                        // decodeColumn never throws; any decoding failure comes back as hex text.
                        String decoded = decodeColumn(data, dataType, charsetForm);
                        result(decoded);
                    } else {
                        result(); // NULL when column not present
                    }
                }
            }
        }
    }

    /**
     * COLUMN_PRESENT SQL function implementation.
     * Returns 1 if a column is present for the given value reference.
     */
    private static final class ColumnPresentFunction extends Function {
        /**
         * The repository's own connection, as for MINE_VALUE.
         */
        private final Connection connection;

        ColumnPresentFunction(Connection connection) {
            this.connection = connection;
        }

        /**
         * Returns 1 when a RAW_DATA row exists for that record, side and column, and 0 otherwise,
         * including for a 0 reference or an unparsable column; a row holding NULL COLUMN_DATA
         * still counts as present.
         */
        @Override
        protected void xFunc() throws SQLException {
            if (args() < 2) {
                throw new SQLException("COLUMN_PRESENT requires value reference and column name");
            }

            long valueRef = value_long(0);
            if (valueRef == 0) {
                result(0);
                return;
            }

            String columnRef = value_text(1);
            ColumnRef column = ColumnRef.parse(columnRef);
            if (column == null) {
                result(0);
                return;
            }

            long recordId = Math.abs(valueRef);
            boolean isRedo = valueRef > 0;

            try (PreparedStatement ps = connection.prepareStatement("""
                SELECT 1
                FROM LOGMNR$RAW_DATA
                WHERE RECORD_ID = ?
                  AND IS_REDO = ?
                  AND (
                      COLUMN_ID = ?
                      OR (? IS NOT NULL AND UPPER(COLUMN_NAME) = ?)
                  )
                LIMIT 1
                """)) {
                ps.setLong(1, recordId);
                ps.setInt(2, isRedo ? 1 : 0);
                ps.setInt(3, column.columnId);
                ps.setString(4, column.columnName);
                ps.setString(5, column.columnName);

                try (ResultSet rs = ps.executeQuery()) {
                    // LIMIT 1 stops at the first match, since only existence matters here.
                    result(rs.next() ? 1 : 0);
                }
            }
        }
    }

    /**
     * Holds a parsed column reference.
     */
    private static final class ColumnRef {
        /**
         * Positive for numeric references; otherwise -1, or the parsed value when it is 0 or
         * negative.
         */
        final int columnId;
        final String columnName;

        private ColumnRef(int columnId, String columnName) {
            this.columnId = columnId;
            this.columnName = columnName;
        }

        /**
         * Keeps the part after the last dot, removes quoting, then reads a column number.
         * Examples: 'SCOTT.EMP.COL_3' gives id 3 and name COL_3; 'emp.salary' gives id -1 and name
         * SALARY; '"Sal"' gives SAL; '7' gives id 7 and name COL_7.
         */
        static ColumnRef parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return null;
            }

            String value = raw.trim();
            int dot = value.lastIndexOf('.');
            // A trailing dot keeps the whole text, so 'EMP.' stays 'EMP.'.
            if (dot >= 0 && dot + 1 < value.length()) {
                value = value.substring(dot + 1);
            }

            value = unquoteIdentifier(value.trim());
            int colId = parseColumnNumber(value);
            // Numbers of 0 or less keep the upper-cased text as the name; example: 'COL_0' gives
            // id 0 and name COL_0.
            String colName = colId > 0 ? ("COL_" + colId) : normalizeIdentifier(value);

            return new ColumnRef(colId, colName);
        }

        /**
         * Strips an optional COL_ or "COL " prefix, ignoring case, then parses an integer, or
         * returns -1 when that fails. Examples: "col_12" gives 12, "COL 5" gives 5, "COLX" gives
         * -1.
         */
        private static int parseColumnNumber(String value) {
            String upper = value.toUpperCase(Locale.ROOT);
            if (upper.startsWith("COL_")) {
                upper = upper.substring(4);
            } else if (upper.startsWith("COL ")) {
                upper = upper.substring(4);
            }
            try {
                return Integer.parseInt(upper);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * Removes one pair of surrounding double quotes and turns each doubled quote inside into
         * one; example: "a""b" becomes a"b. A single quote character on its own is left unchanged.
         */
        private static String unquoteIdentifier(String value) {
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                String inner = value.substring(1, value.length() - 1);
                return inner.replace("\"\"", "\"");
            }
            return value;
        }

        /**
         * Locale.ROOT keeps the result independent of the default locale, where case mapping of
         * letters such as i can differ.
         */
        private static String normalizeIdentifier(String value) {
            return value.toUpperCase(Locale.ROOT);
        }
    }

    /**
     * Decodes column data bytes to string based on Oracle data type.
     *
     * @param data Raw column bytes
     * @param dataType Oracle internal data type code
     * @param charsetForm character set form; 2 selects the national character set decoder
     */
    private static String decodeColumn(byte[] data, int dataType, int charsetForm) {
        // Picks a ValueDecoder method by the type code; any exception from decoding yields the hex
        // form of the bytes instead.
        try {
            return switch (dataType) {
                case 1, 9 -> { // VARCHAR2 / VARCHAR
                    // Charset form 2 selects the national character set decoder; every other value
                    // uses the database character set decoder.
                    if (charsetForm == 2) {
                        yield ValueDecoder.decodeNChar(data);
                    } else {
                        yield ValueDecoder.decodeChar(data);
                    }
                }
                case 2 -> { // NUMBER
                    yield ValueDecoder.decodeNumber(data);
                }
                case 12 -> { // DATE
                    yield ValueDecoder.decodeDate(data);
                }
                // Binary types are shown as hex and never decoded as text.
                case 23, 24, 113 -> { // RAW, LONG RAW, BLOB
                    yield bytesToHex(data);
                }
                case 96, 112 -> { // CHAR / NCHAR, CLOB
                    if (charsetForm == 2) {
                        yield ValueDecoder.decodeNChar(data);
                    } else {
                        yield ValueDecoder.decodeChar(data);
                    }
                }
                case 180 -> ValueDecoder.decodeTimestamp(data); // TIMESTAMP
                case 181 -> ValueDecoder.decodeTimestampTz(data); // TIMESTAMP WITH TIME ZONE
                case 231 -> ValueDecoder.decodeTimestampLtz(data); // TIMESTAMP WITH LOCAL TIME ZONE
                // Unknown type codes fall back to a content check: mostly printable bytes are read
                // as UTF-8, anything else is shown as hex.
                default -> {
                    // Try as UTF-8 text if it looks printable, otherwise hex
                    if (isPrintableText(data)) {
                        yield new String(data, StandardCharsets.UTF_8);
                    }
                    yield bytesToHex(data);
                }
            };
        } catch (Exception e) {
            return bytesToHex(data);
        }
    }

    /**
     * Counts bytes in the printable ASCII range plus tab, LF and CR; Java bytes are signed, so any
     * byte of 0x80 or above is negative and never counts. Empty data and data over 4000 bytes are
     * rejected outright.
     */
    private static boolean isPrintableText(byte[] data) {
        if (data.length == 0 || data.length > 4000) {
            return false;
        }
        int printable = 0;
        for (byte b : data) {
            if ((b >= 0x20 && b < 0x7F) || b == '\t' || b == '\n' || b == '\r') {
                printable++;
            }
        }
        // More than 80% must be printable; for 10 bytes, 9 printable passes (9 > 8.0) while 8
        // fails.
        return printable > data.length * 0.8;
    }

    /**
     * Shared hex formatting used for binary types and every decoding fallback.
     */
    private static String bytesToHex(byte[] data) {
        return ByteUtils.toHex(data);
    }

    /**
     * Exposes the live connection; closing it or changing auto-commit from outside affects
     * batching, commits and the SQL functions.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * With auto-commit off, flushBatch and commit call connection.commit; with it on, each
     * statement commits by itself.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    /**
     * Flushes first so queued records are part of the commit.
     */
    public void commit() throws SQLException {
        flushBatch();
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    public String getDbPath() {
        return dbPath;
    }

    /**
     * Gets the file size of the database.
     * Returns 0 for in-memory databases.
     */
    public long getFileSize() {
        // An in-memory database has no file; for a path only the main file's length counts, and a
        // file that does not exist yet reports 0.
        if (":memory:".equals(dbPath)) {
            return 0;
        }
        File file = new File(dbPath);
        return file.exists() ? file.length() : 0;
    }

    /**
     * Closes the prepared statements and then the connection, logging errors instead of throwing
     * them. It does not call flushBatch, so queued records must be written through flushBatch,
     * commit or endSession beforehand.
     */
    @Override
    public void close() {
        try {
            if (insertContentsStatement != null) {
                insertContentsStatement.close();
            }
            if (insertTransactionStatement != null) {
                insertTransactionStatement.close();
            }
            if (updateTransactionStatement != null) {
                updateTransactionStatement.close();
            }
            if (insertLogFileStatement != null) {
                insertLogFileStatement.close();
            }
            if (insertRawDataStatement != null) {
                insertRawDataStatement.close();
            }
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error closing repository", e);
        }
    }
}
