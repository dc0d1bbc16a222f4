/*
 * Turns parsed redo records, pushed in by a parser callback, into LogMiner-style content rows and
 * writes them to a repository. onRecord sends each record by opcode to handlers that track
 * transactions in maps keyed by the xid string, rebuild SQL for row changes through a
 * SqlGenerator, and stamp each row with session details and the current SCN and sequence position.
 * Callers must set that position and the timestamp through the setters before feeding records,
 * because every emitted row copies them. With transaction buffering on, statements are held per
 * transaction until commit; otherwise they are stored at once, possibly split into chunks. finish
 * flushes the repository batch and logs the counters.
 */
package solsara;

import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives each decoded record, its LWN member and its paired undo record from the parser. All
 * state below lives for the whole run of one collector instance.
 */
public class LogMinerCollector implements RedoLogParser.RecordListener {
    private static final Logger logger = Logger.getLogger(LogMinerCollector.class.getName());
    /**
     * Formats epoch seconds in the JVM's default zone, so the same instant prints different
     * wall-clock text on hosts in different zones.
     */
    private static final DateTimeFormatter timestampFormat =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * The same codec instance is handed to every field parser and to the SQL generator, so all
     * records are decoded the same way.
     */
    private final ByteOrderCodec connection;
    /**
     * Receives transaction rows at BEGIN and at COMMIT or rollback, one contents row per stored
     * chunk, and optional raw column values.
     */
    private final LogMinerRepository transactionStore;
    private final LogMinerOptions options;
    private final SqlGenerator sqlReconstructor;
    private final DataDictionary dictionary;

    // Transaction tracking
    private final Map<String, Transaction> activeTransactions = new ConcurrentHashMap<>();
    /**
     * Session details can arrive before the BEGIN for their xid, so they are kept here on their
     * own and copied into the transaction when it starts; entries are removed at COMMIT or
     * rollback.
     */
    private final Map<String, SessionInfo> sessionInfos = new ConcurrentHashMap<>();
    private final Map<String, Transaction> orderedTransactions = new LinkedHashMap<>();

    // Statistics
    private long recordsProcessed;
    /**
     * Counts repository inserts, not statements: a statement split into three chunks adds 3.
     */
    private long recordsStored;
    private long transactionsStarted;
    private long transactionsCommitted;
    private long transactionsRolledBack;
    /**
     * Counts only exceptions caught in onRecord; failures logged inside the handlers do not add to
     * it.
     */
    private long errorsSkipped;

    // Current position
    private long scn;
    /**
     * Together with scn, these are copied into every emitted row by applyScnSequence; scn is also
     * used as the row offset. They change only through setScnAndSequence or setScn.
     */
    private int sequenceNumber;
    private int sequenceSubNumber;
    /**
     * Formatted text from the last setTimestamp or setTimestampEpoch call; it stays null until one
     * of them runs, and then rows carry a null timestamp.
     */
    private String timestamp;

    /**
     * Running DML count per xid string: the first rebuilt statement of a transaction gets sequence
     * 1, the second 2, and so on. The entry is dropped at COMMIT or rollback, so a reused xid
     * starts again at 1.
     */
    private final Map<String, Integer> statementCounters = new HashMap<>();

    /**
     * State of one open transaction. columnValues holds the begin SCN taken from the BEGIN record,
     * and pendingRecords is filled only when buffering is on.
     */
    private static class Transaction {
        final Xid startXid;
        final Uint64Value columnValues;
        final String timestamp;
        Xid parentXid;
        SessionInfo sessionInfo;
        final List<PendingRecord> pendingRecords = new ArrayList<>();
        /**
         * Sum of the sqlStatement lengths, in chars, of buffered rows. It is reported to the
         * repository when the transaction ends and is 0 in unbuffered mode.
         */
        long bufferedBytes = 0;

        Transaction(Xid startXid, Uint64Value columnValues, String timestamp, Xid parentXid) {
            this.startXid = startXid;
            this.columnValues = columnValues;
            this.timestamp = timestamp;
            this.parentXid = parentXid;
        }
    }

    /**
     * Snapshot of one session's identity, taken from a session record and later copied onto each
     * row of the same xid.
     */
    private static class SessionInfo {
        final String username;
        final String osUser;
        final String machine;
        final Integer sessionId;
        final Integer serial;
        final Integer processId;
        final String clientIdentifier;
        final String program;

        private SessionInfo(LogMinerContentsRecord contents) {
            this.username = contents.username;
            this.osUser = contents.osUserName;
            this.machine = contents.machineName;
            this.sessionId = contents.auditSessionId;
            this.serial = contents.sessionNumber;
            this.processId = contents.serialNumber;
            this.clientIdentifier = contents.clientId;
            this.program = contents.sessionInfo;
        }

        /**
         * Reuses the contents record's own session parsing on a throwaway instance and then copies
         * the resulting fields out.
         */
        static SessionInfo fromRecord(RedoRecord record) {
            LogMinerContentsRecord contents = new LogMinerContentsRecord();
            contents.withSessionInfo(record);
            return new SessionInfo(contents);
        }

        /**
         * True when at least one of the eight fields is non-null. recordSessionInfo drops all-null
         * snapshots so they cannot replace details already stored for the xid.
         */
        boolean hasIdentity() {
            return username != null || osUser != null || machine != null || sessionId != null
                    || serial != null || processId != null || clientIdentifier != null || program != null;
        }

        /**
         * Passes all eight values, nulls included, so the last snapshot applied decides every
         * session field on the row.
         */
        void applyTo(LogMinerContentsRecord record) {
            record.withSessionDetails(username, osUser, machine, sessionId, serial, processId, clientIdentifier, program);
        }
    }

    /**
     * Links a contents row to the undo and redo records it came from, so storeRecord can pull raw
     * column values from them later, even after buffering.
     */
    private static class PendingRecord {
        final LogMinerContentsRecord sqlRecord;
        final RedoRecord undoRecord;
        final RedoRecord redoRecord;

        PendingRecord(LogMinerContentsRecord sqlRecord, RedoRecord undoRecord, RedoRecord redoRecord) {
            this.sqlRecord = sqlRecord;
            this.undoRecord = undoRecord;
            this.redoRecord = redoRecord;
        }

        /**
         * True when either source record is present; rows without one (START, COMMIT, system
         * markers) never get raw column data.
         */
        boolean hasRedo() {
            return undoRecord != null || redoRecord != null;
        }
    }

    /**
     * Uses an empty dictionary, which leaves tables and columns with OBJ$ and COL_ fallback names.
     */
    public LogMinerCollector(ByteOrderCodec connection, LogMinerRepository transactionStore, LogMinerOptions options) {
        this(connection, transactionStore, options, DataDictionary.empty());
    }

    public LogMinerCollector(ByteOrderCodec connection, LogMinerRepository transactionStore,
                             LogMinerOptions options, DataDictionary dictionary) {
        this.connection = connection;
        this.transactionStore = transactionStore;
        this.options = options;
        // A null dictionary is swapped for an empty one so later annotate, isEmpty and lookup
        // calls need no null checks.
        this.dictionary = dictionary != null ? dictionary : DataDictionary.empty();
        this.sqlReconstructor = new SqlGenerator(connection);
        // The dictionary also supplies column types to the generator when it renders values.
        this.sqlReconstructor.setTypeResolver(this.dictionary);
        
        // Configure SQL reconstructor based on options
        if (options.isMultiline()) {
            this.sqlReconstructor.setMultiline(true);
        }
        // Statements are terminated unless stripping is requested; sanitizeSql removes a trailing
        // semicolon again from rows built elsewhere.
        this.sqlReconstructor.setTerminateStatements(!options.isStripSemicolons());
        if (options.isDisableRowid()) {
            this.sqlReconstructor.setUseRowid(false);
        }
    }

    @Override
    public void onRecord(RedoRecord record, LwnMember lwnMember, RedoRecord undoRecord) {
        try {
            // Counted before the range check, so recordsProcessed includes records that are
            // filtered out.
            recordsProcessed++;
            
            // Check SCN range
            if (!options.isWithinScnRange(record.scn)) {
                return;
            }
            
            // Row changes are rebuilt as SQL only when the paired undo record has opcode 0x0501,
            // which opCodeName calls UNDO. Without it they turn into a raw row, and only under
            // include-all.
            switch (record.opCode) {
                case 0x0502: // BEGIN
                    handleBegin(record);
                    break;
                    
                case 0x0504: // COMMIT
                    // One opcode covers both outcomes; CommitRecordParser decides inside the
                    // handler whether it is a commit or a rollback.
                    handleCommitOrRollback(record);
                    break;

                case 0x0506: // PARTIAL_ROLLBACK
                    handlePartialRollback(record);
                    // Drops the last buffered statement first and then, only under include-all,
                    // also writes the record itself as a raw row.
                    if (options.isIncludeAll()) {
                        emitRawRecord(record);
                    }
                    break;

                case 0x050B: // ROLLBACK
                    if (options.isIncludeAll()) {
                        emitRawRecord(record);
                    }
                    break;

                // These records carry session details. They are always captured for later rows and
                // are written as raw rows of their own only under include-all.
                case 0x0513:
                case 0x0514:
                    recordSessionInfo(record);
                    if (options.isIncludeAll()) {
                        emitRawRecord(record);
                    }
                    break;

                case 0x0A02: // IDX_INSERT_LEAF
                case 0x0A04: // IDX_DELETE_LEAF
                case 0x0A08: // IDX_INIT_HEADER
                case 0x0A12: // IDX_UPDATE_KEY
                case 0x0B04: // LOCK
                case 0x0B08: // CHANGE_FWD_ADDR
                case 0x0B10: // SUPP_LOG
                case 0x0B14: // SHK
                case 0x0B16: // KDOCMP
                case 0x1A02: // LOB_IDX
                    if (options.isIncludeAll()) {
                        emitRawRecord(record);
                    }
                    break;
                    
                case 0x0B02: // INSERT
                    if (undoRecord != null && undoRecord.opCode == 0x0501) {
                        emitInsert(undoRecord, record);
                    } else if (options.isIncludeAll()) {
                        emitRawRecord(record);
                    }
                    break;
                    
                case 0x0B03: // DELETE
                    if (undoRecord != null && undoRecord.opCode == 0x0501) {
                        emitDelete(undoRecord, record);
                    } else if (options.isIncludeAll()) {
                        emitRawRecord(record);
                    }
                    break;
                    
                case 0x0B05: // UPDATE
                    if (undoRecord != null && undoRecord.opCode == 0x0501) {
                        emitUpdate(undoRecord, record);
                    } else if (options.isIncludeAll()) {
                        emitRawRecord(record);
                    }
                    break;

                // An overwrite is rebuilt exactly like an update, with the same builder and the
                // same parser.
                case 0x0B06: // OVERWRITE
                    if (undoRecord != null && undoRecord.opCode == 0x0501) {
                        emitUpdate(undoRecord, record);
                    } else if (options.isIncludeAll()) {
                        emitRawRecord(record);
                    }
                    break;

                case 0x0B0B: // INSERT_MULTI
                    if (undoRecord != null && undoRecord.opCode == 0x0501) {
                        emitMultiInsert(undoRecord, record);
                    } else if (options.isIncludeAll()) {
                        emitRawRecord(record);
                    }
                    break;

                case 0x0B0C: // DELETE_MULTI
                    if (undoRecord != null && undoRecord.opCode == 0x0501) {
                        emitMultiDelete(undoRecord, record);
                    } else if (options.isIncludeAll()) {
                        emitRawRecord(record);
                    }
                    break;
                    
                // Not gated by include-all. emitRawRecord passes LOB records with valid bounds on
                // as the redo source, so their bytes can be stored as raw data.
                case 0x1301: // LOB_OP
                case 0x1A06: // LOB_DATA
                    emitRawRecord(record);
                    break;

                // Always emitted like the LOB cases, but isLobDataRecord rejects this opcode, so
                // no LOB bytes are stored for it.
                case 0x1302:
                    emitRawRecord(record);
                    break;
                    
                // DDL is always emitted, whatever the include-all setting.
                case 0x1801: // DDL
                    emitDdl(record);
                    break;
                    
                // Unlisted opcodes produce output only under include-all. Codes known to
                // RedoOpcode or in the auxiliary list get a fully described raw row; any other
                // code gets a minimal internal row naming only its hex code.
                default:
                    if (options.isIncludeAll()) {
                        if (RedoOpcode.isKnownCode(record.opCode) || isAuxiliaryOpCode(record.opCode)) {
                            emitRawRecord(record);
                        } else if (isAuxiliaryOpCode(record.opCode)) {
                            emitUnsupported(record);
                        } else {
                            // Internal/auxiliary records are excluded unless include-all is explicitly set.
                            emitOpCodeRecord(record);
                        }
                    }
                    break;
            }
            
        } catch (Exception e) {
            // Only exceptions that reach this point are counted; SQLExceptions caught inside the
            // handlers are logged and not counted.
            errorsSkipped++;
            if (!options.isQuiet()) {
                logger.log(Level.WARNING, "Error processing record at SCN " + record.scn, e);
            }
        }
    }

    /**
     * Registers a transaction once per xid: a second BEGIN for an active xid is ignored. If
     * parsing throws, the method goes on with whatever xid and parent xid the record already
     * holds.
     */
    private void handleBegin(RedoRecord record) {
        try {
            BeginRecordParser.parse(connection, record);
        } catch (Exception e) {
            // Parse failures are ignored here.
        }
        Xid xid = record.xid;
        // A missing or zero xid means the record belongs to no transaction, so nothing is tracked.
        if (xid == null || xid.equals(Xid.ZERO)) {
            return;
        }
        
        String xidStr = xid.toString();
        if (activeTransactions.containsKey(xidStr)) {
            return;
        }
        
        Xid parentXid = record.parentXid;
        // The record's own SCN becomes the transaction's begin SCN, and the current timestamp
        // becomes its start time; both are later copied onto its rows by withXidScn.
        Transaction tx = new Transaction(xid, record.scn, timestamp, parentXid);
        // Session details seen before this BEGIN are attached now; otherwise the field stays null
        // until a session record arrives.
        tx.sessionInfo = sessionInfos.get(xidStr);
        activeTransactions.put(xidStr, tx);
        transactionsStarted++;
        
        // Only unbuffered mode writes a START row; in buffered mode the transaction begins with no
        // row of its own.
        if (!options.isBufferTransactions()) {
            // Emit BEGIN immediately
            try {
                LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.newStart(record);
                // The row offset is the collector's current scn field, set by the caller, not the
                // record's SCN.
                contentsRecord.withRowOffset(scn);
                attachSession(contentsRecord, xid);
                applyScnSequence(contentsRecord);

                if (options.acceptsRecord(contentsRecord)) {
                    storeRecord(new PendingRecord(contentsRecord, null, null));
                }
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Error storing START record", e);
            }
        }
        
        try {
            // The transaction is registered in the repository in both modes, even when the START
            // row was filtered out.
            transactionStore.insertTransaction(xid, record.scn, timestamp);
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error registering transaction", e);
        }
    }

    /**
     * Ends a transaction. The entry is removed first, so attachSession below finds no transaction
     * and falls back to sessionInfos, which is cleared only at the very end.
     */
    private void handleCommitOrRollback(RedoRecord record) {
        Xid xid = record.xid;
        if (xid == null || xid.equals(Xid.ZERO)) {
            return;
        }
        
        String xidStr = xid.toString();
        Transaction tx = activeTransactions.remove(xidStr);
        
        // On rollback in buffered mode the held statements go away with the removed entry and no
        // ROLLBACK row is written. In unbuffered mode a ROLLBACK row is written only if the BEGIN
        // was seen.
        boolean isRollback = CommitRecordParser.isRollback(record);
        if (isRollback) {
            transactionsRolledBack++;
            if (!options.isBufferTransactions() && tx != null) {
                try {
                    LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.newRollback(record);
                    contentsRecord.withXidScn(xid, tx.columnValues, tx.timestamp);
                    contentsRecord.withRowOffset(scn);
                    attachSession(contentsRecord, xid);
                    applyScnSequence(contentsRecord);
                    sanitizeSql(contentsRecord);

                    if (options.acceptsRecord(contentsRecord)) {
                        storeRecord(new PendingRecord(contentsRecord, null, null));
                    }
                } catch (SQLException e) {
                    logger.log(Level.WARNING, "Error storing ROLLBACK record", e);
                }
            }
        } else {
            transactionsCommitted++;
            // Buffered statements are stored before the COMMIT row, so the repository receives the
            // statements first and then the commit.
            if (options.isBufferTransactions() && tx != null) {
                flushTransaction(tx, record.commitScn, timestamp);
            }
            
            try {
                // The COMMIT row is written in both modes. When the BEGIN was not seen, the begin
                // SCN and start time are left unset.
                LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.newCommit(
                        record, record.commitScn.getRawValue(), timestamp);
                if (tx != null) {
                    contentsRecord.withXidScn(xid, tx.columnValues, tx.timestamp);
                }
                contentsRecord.withRowOffset(scn);
                attachSession(contentsRecord, xid);
                applyScnSequence(contentsRecord);
                sanitizeSql(contentsRecord);

                if (options.acceptsRecord(contentsRecord)) {
                    storeRecord(new PendingRecord(contentsRecord, null, null));
                }
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Error storing COMMIT record", e);
            }
        }
        
        try {
            String status = isRollback ? "ROLLED_BACK" : "COMMITTED";
            // In unbuffered mode the pending list is never filled, so 0 and 0 are reported; a
            // commit without a known BEGIN also reports 0.
            int pending = tx != null ? tx.pendingRecords.size() : 0;
            long bufferedBytes = tx != null ? tx.bufferedBytes : 0;
            transactionStore.updateTransaction(xid, record.commitScn, timestamp, status, 
                    pending, bufferedBytes);
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error updating transaction", e);
        }

        // Clearing per-xid state makes a later reuse of the same xid start with sequence 1 and no
        // old session.
        statementCounters.remove(xidStr);
        sessionInfos.remove(xidStr);
    }

    /**
     * Removes only the newest buffered statement of the transaction. For example, three buffered
     * statements become two. Nothing changes when nothing is buffered.
     */
    private void handlePartialRollback(RedoRecord record) {
        String key = record.xid != null ? record.xid.toString() : null;
        if (key == null) {
            return;
        }
        Transaction tx = activeTransactions.get(key);
        if (tx != null && !tx.pendingRecords.isEmpty()) {
            tx.pendingRecords.remove(tx.pendingRecords.size() - 1);
        }
    }

    /**
     * Stamps each held row with the commit SCN and time and attaches the session again, since
     * session details may have arrived after the row was buffered. A failed store is logged and
     * the remaining rows are still stored.
     */
    private void flushTransaction(Transaction tx, Uint64Value commitScn, String timestamp) {
        for (PendingRecord pending : tx.pendingRecords) {
            try {
                pending.sqlRecord.withCommitScn(commitScn, timestamp);
                attachSession(pending.sqlRecord, tx.startXid);
                storeRecord(pending);
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Error flushing transaction record", e);
            }
        }
    }

    /**
     * Each emit method follows this pattern: parse the undo with the dictionary parser, parse the
     * redo with an opcode-specific parser, build forward SQL and optionally reverse SQL, then
     * build and dispatch the row.
     */
    private void emitInsert(RedoRecord undoRecord, RedoRecord redoRecord) {
        DictionaryRecordParser.parse(connection, undoRecord);
        IndexHandler.parse(connection, redoRecord);
        String sql = sqlReconstructor.buildInsert(redoRecord, undoRecord);
        // setDirection changes the shared generator and returns it, so the build call runs in
        // reverse direction.
        String undoSql = options.isGenerateUndo() ? sqlReconstructor.setDirection(SqlGenerator.Direction.REVERSE).buildInsert(redoRecord, undoRecord) : null;
        // The direction is reset unconditionally, because it persists on the shared generator and
        // would otherwise reverse the next statement.
        sqlReconstructor.setDirection(SqlGenerator.Direction.FORWARD);
        
        LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.newInsert(redoRecord, sql, undoSql);
        populateSqlRecord(contentsRecord, undoRecord, redoRecord);

        // The xid comes from the undo record, since that is where populateSqlRecord reads the
        // transaction from as well.
        dispatchRecord(contentsRecord, undoRecord.xid, undoRecord, redoRecord);
    }

    private void emitDelete(RedoRecord undoRecord, RedoRecord redoRecord) {
        DictionaryRecordParser.parse(connection, undoRecord);
        DeleteParser.parse(connection, redoRecord);
        String sql = sqlReconstructor.buildDelete(redoRecord, undoRecord);
        String undoSql = options.isGenerateUndo() ? sqlReconstructor.setDirection(SqlGenerator.Direction.REVERSE).buildDelete(redoRecord, undoRecord) : null;
        sqlReconstructor.setDirection(SqlGenerator.Direction.FORWARD);
        
        LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.newDelete(redoRecord, sql, undoSql);
        populateSqlRecord(contentsRecord, undoRecord, redoRecord);

        dispatchRecord(contentsRecord, undoRecord.xid, undoRecord, redoRecord);
    }

    private void emitUpdate(RedoRecord undoRecord, RedoRecord redoRecord) {
        DictionaryRecordParser.parse(connection, undoRecord);
        TableHandler.parse(connection, redoRecord);
        String sql = sqlReconstructor.buildUpdate(redoRecord, undoRecord);
        String undoSql = options.isGenerateUndo() ? sqlReconstructor.setDirection(SqlGenerator.Direction.REVERSE).buildUpdate(redoRecord, undoRecord) : null;
        sqlReconstructor.setDirection(SqlGenerator.Direction.FORWARD);
        
        LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.newUpdate(redoRecord, sql, undoSql);
        populateSqlRecord(contentsRecord, undoRecord, redoRecord);

        dispatchRecord(contentsRecord, undoRecord.xid, undoRecord, redoRecord);
    }

    private void emitMultiInsert(RedoRecord undoRecord, RedoRecord redoRecord) {
        DictionaryRecordParser.parse(connection, undoRecord);
        CommitHandler.parse(connection, redoRecord);
        String sql = sqlReconstructor.buildInsertRows(redoRecord, undoRecord);
        String undoSql = options.isGenerateUndo()
                ? sqlReconstructor.setDirection(SqlGenerator.Direction.REVERSE).buildInsertRows(redoRecord, undoRecord)
                : null;
        sqlReconstructor.setDirection(SqlGenerator.Direction.FORWARD);

        LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.newInsert(redoRecord, sql, undoSql);
        populateSqlRecord(contentsRecord, undoRecord, redoRecord);
        // Multi-row rows also carry the decoded record summary, so a failure message below can
        // show the layout that could not be rendered.
        appendMessage(contentsRecord, describeRecord(redoRecord, RedoOpcode.forCode(redoRecord.opCode)));
        // A null result marks the row as failed; the reason text includes the summary appended
        // just above.
        if (sql == null) {
            contentsRecord.failWith("Multi-row insert parsed but packed row columns could not be decoded; "
                    + contentsRecord.message);
        }

        dispatchRecord(contentsRecord, undoRecord.xid, undoRecord, redoRecord);
    }

    private void emitMultiDelete(RedoRecord undoRecord, RedoRecord redoRecord) {
        DictionaryRecordParser.parse(connection, undoRecord);
        CursorHandler.parse(connection, redoRecord);
        String sql = sqlReconstructor.buildDeleteRows(redoRecord, undoRecord);
        String undoSql = options.isGenerateUndo()
                ? sqlReconstructor.setDirection(SqlGenerator.Direction.REVERSE).buildDeleteRows(redoRecord, undoRecord)
                : null;
        sqlReconstructor.setDirection(SqlGenerator.Direction.FORWARD);

        LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.newDelete(redoRecord, sql, undoSql);
        populateSqlRecord(contentsRecord, undoRecord, redoRecord);
        appendMessage(contentsRecord, describeRecord(redoRecord, RedoOpcode.forCode(redoRecord.opCode)));
        if (sql == null) {
            contentsRecord.failWith("Multi-row delete parsed but row slots could not be decoded; "
                    + contentsRecord.message);
        }

        dispatchRecord(contentsRecord, undoRecord.xid, undoRecord, redoRecord);
    }

    /**
     * Uses the decoded DDL text. When it is missing or blank, a comment placeholder is used
     * instead, such as "-- DDL at SCN 1200 type 7" for SCN 1200 and type 7.
     */
    private void emitDdl(RedoRecord record) {
        decodeRecord(record);
        String ddlText = record.ddlText;
        String sql;
        if (ddlText != null && !ddlText.isBlank()) {
            sql = ddlText;
        } else {
            sql = "-- DDL at SCN " + record.scn + " type " + record.ddlType;
        }
        LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.newDdl(record, sql);
        contentsRecord.withRowOffset(scn);
        contentsRecord.message = describeRecord(record, RedoOpcode.forCode(record.opCode));
        dictionary.annotate(contentsRecord, null, record);

        // Applies the DDL text, placeholder included, to the in-memory dictionary so that later
        // rows resolve names after the change. The message notes whether anything changed.
        if (options.isTrackDictionary()) {
            boolean applied = dictionary.applyDdl(sql);
            appendMessage(contentsRecord, applied
                    ? "dictionaryTracking=applied" : "dictionaryTracking=no-change");
        }

        // DDL goes through the normal dispatch, so in buffered mode it is held until its
        // transaction commits.
        dispatchSimple(contentsRecord, record.xid);
    }

    /**
     * Keeps the latest session details per xid and writes them onto rows already buffered for that
     * transaction, so earlier statements end up with the same session as later ones.
     */
    private void recordSessionInfo(RedoRecord record) {
        decodeRecord(record);
        Xid xid = record.xid;
        if (xid == null || xid.equals(Xid.ZERO)) {
            return;
        }

        SessionInfo sessionInfo = SessionInfo.fromRecord(record);
        if (!sessionInfo.hasIdentity()) {
            return;
        }

        String key = xid.toString();
        sessionInfos.put(key, sessionInfo);
        Transaction tx = activeTransactions.get(key);
        if (tx != null) {
            tx.sessionInfo = sessionInfo;
            for (PendingRecord pending : tx.pendingRecords) {
                sessionInfo.applyTo(pending.sqlRecord);
            }
        }
    }

    /**
     * Builds a row that describes the record without SQL. When the transaction has a parent xid,
     * the parent replaces the transaction field. LOB records whose bytes pass isLobDataRecord are
     * passed as the redo source so their bytes can be stored.
     */
    private void emitRawRecord(RedoRecord record) {
        decodeRecord(record);
        RedoOpcode opcode = RedoOpcode.forCode(record.opCode);
        LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.fromOperation(
                record, opcode, describeRecord(record, opcode));
        contentsRecord.timestamp = timestamp;
        contentsRecord.withRowOffset(scn);
        dictionary.annotate(contentsRecord, null, record);

        if (record.xid != null && !record.xid.equals(Xid.ZERO)) {
            String xidStr = record.xid.toString();
            Transaction tx = activeTransactions.get(xidStr);
            if (tx != null) {
                contentsRecord.withXidScn(record.xid, tx.columnValues, tx.timestamp);
                if (tx.parentXid != null) {
                    contentsRecord.transaction = tx.parentXid.toString();
                }
            }
        }

        dispatchRecord(contentsRecord, record.xid, null, isLobDataRecord(record) ? record : null);
    }

    /**
     * A decode failure is logged only at FINE; the record is then described from whatever fields
     * were already set.
     */
    private void decodeRecord(RedoRecord record) {
        try {
            BaseFieldParser.parse(connection, record);
        } catch (Exception e) {
            logger.log(Level.FINE, "Could not parse opcode " + RedoOpcode.formatCode(record.opCode), e);
        }
    }

    /**
     * A minimal row: the record is not decoded and no timestamp is set, so the row carries only
     * the hex code, the position and the session.
     */
    private void emitOpCodeRecord(RedoRecord record) {
        LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.newInternal(
                record, String.format("OpCode: 0x%04X", record.opCode));
        contentsRecord.withRowOffset(scn);
        dispatchSimple(contentsRecord, record.xid);
    }

    /**
     * Names the opcode through opCodeName and attaches the begin SCN and time when the transaction
     * is known.
     */
    private void emitUnsupported(RedoRecord record) {
        String opName = opCodeName(record.opCode);
        LogMinerContentsRecord contentsRecord = LogMinerContentsRecord.newUnsupported(
                record,
                String.format("Unsupported operation: %s (0x%04X)", opName, record.opCode));
        contentsRecord.withRowOffset(scn);
        contentsRecord.timestamp = timestamp;

        if (record.xid != null && !record.xid.equals(Xid.ZERO)) {
            String xidStr = record.xid.toString();
            Transaction tx = activeTransactions.get(xidStr);
            if (tx != null) {
                contentsRecord.withXidScn(record.xid, tx.columnValues, tx.timestamp);
            }
        }
        dispatchSimple(contentsRecord, record.xid);
    }

    /**
     * Builds a ", "-separated key=value summary. Each optional field is added only when it carries
     * a value; for example, a record with object number 0 and a zero xid has no obj or xid entry.
     */
    private String describeRecord(RedoRecord record, RedoOpcode opcode) {
        StringJoiner joiner = new StringJoiner(", ");
        joiner.add("redo=" + opcode.name + "(" + RedoOpcode.formatCode(record.opCode) + ")");
        joiner.add("vector=" + record.changeNumber);
        joiner.add("fields=" + record.fieldCount);
        if (record.xid != null && !record.xid.equals(Xid.ZERO)) {
            joiner.add("xid=" + record.xid);
        }
        if (record.objectNumber > 0) {
            joiner.add("obj=" + record.objectNumber);
        }
        if (record.dataObjectNumber > 0) {
            // The data object number is preferred. The other number is shown only when it is
            // neither 0 nor -1.
            joiner.add("dataObj=" + record.dataObjectNumber);
        } else if (record.altDataObjectNumber != 0 && record.altDataObjectNumber != -1) {
            joiner.add("recordDataObj=" + record.altDataObjectNumber);
        }
        if (record.bdba != 0) {
            joiner.add("bdba=" + formatBlockAddress(record.bdba));
        }
        if (record.dba != 0) {
            joiner.add("dba=" + formatBlockAddress(record.dba));
        }
        if (record.slot != 0) {
            joiner.add("slot=" + record.slot);
        }
        if (record.kdoLength != 0) {
            joiner.add("kdo=" + record.kdoEnd());
        }
        if (record.columnCount != 0) {
            // Masking keeps the low 8 bits as an unsigned number, so a stored -1 prints as 255.
            joiner.add("columns=" + (record.columnCount & 0xFF));
        }
        if (record.rowCount != 0) {
            joiner.add("rows=" + (record.rowCount & 0xFF));
        }
        if (record.suppColumnCount > 0) {
            joiner.add("suppColumns=" + record.suppColumnCount);
        }
        if (record.indexKeyBytes > 0) {
            joiner.add("indexKeyBytes=" + record.indexKeyBytes);
        }
        if (record.indexKeyDataBytes > 0) {
            joiner.add("indexKeyDataBytes=" + record.indexKeyDataBytes);
        }
        if (record.lobId != null) {
            joiner.add("lobId=" + formatLobId(record.lobId));
        }
        if (record.lobPage != 0 && record.lobPage != -1) {
            // Prints the low 32 bits unsigned, so -2 prints as 4294967294. The values 0 and -1 are
            // skipped.
            joiner.add("lobPage=" + Long.toUnsignedString(record.lobPage & 0xFFFFFFFFL));
        }
        if (record.lobOffset != 0) {
            joiner.add("lobOffset=" + record.lobOffset);
        }
        if (record.lobDataBytes > 0) {
            joiner.add("lobDataBytes=" + record.lobDataBytes);
        }
        if (record.ddlType != 0) {
            joiner.add("ddlType=" + record.ddlType);
            joiner.add("ddlValid=" + record.ddlValid);
        }
        if (record.sessionInfo != null && !record.sessionInfo.isEmpty()) {
            joiner.add("session={" + formatMap(record.sessionInfo) + "}");
        }
        if (record.absoluteOffset != 0L) {
            joiner.add("fileOffset=" + record.absoluteOffset);
        }
        return joiner.toString();
    }

    /**
     * Joins messages with "; ", so "a" followed by "b" gives "a; b". Null or blank text leaves the
     * message unchanged.
     */
    private void appendMessage(LogMinerContentsRecord record, String text) {
        if (text == null || text.isBlank()) {
            return;
        }
        if (record.message == null || record.message.isBlank()) {
            record.message = text;
        } else {
            record.message = record.message + "; " + text;
        }
    }

    private String formatMap(Map<String, String> map) {
        StringJoiner joiner = new StringJoiner("; ");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            joiner.add(entry.getKey() + "=" + entry.getValue());
        }
        return joiner.toString();
    }

    /**
     * Eight upper-case hex digits, so -1 prints as 0xFFFFFFFF and 4096 as 0x00001000.
     */
    private String formatBlockAddress(int value) {
        return String.format("0x%08X", value);
    }

    private String formatLobId(byte[] bytes) {
        return ByteUtils.toHex(bytes);
    }

    /**
     * Auxiliary index, row-lock, supplemental-log and LOB codes, matching the labelled cases in
     * onRecord.
     */
    private boolean isAuxiliaryOpCode(int opCode) {
        return switch (opCode) {
            case 0x0A02, 0x0A04, 0x0A08, 0x0A12,
                 0x0B04, 0x0B08, 0x0B10, 0x0B14, 0x0B16,
                 0x1301, 0x1A02, 0x1A06 -> true;
            default -> false;
        };
    }

    /**
     * Codes without a name are formatted from their value, so 0x1234 gives "OP_0x1234".
     */
    private String opCodeName(int opCode) {
        return switch (opCode) {
            case 0x0501 -> "UNDO";
            case 0x0502 -> "BEGIN";
            case 0x0504 -> "COMMIT";
            case 0x0506 -> "PARTIAL_ROLLBACK";
            case 0x050B -> "ROLLBACK";
            case 0x0A02 -> "IDX_INSERT_LEAF";
            case 0x0A04 -> "IDX_DELETE_LEAF";
            case 0x0A08 -> "IDX_INIT_HEADER";
            case 0x0A12 -> "IDX_UPDATE_KEY";
            case 0x0B02 -> "INSERT";
            case 0x0B03 -> "DELETE";
            case 0x0B04 -> "LOCK";
            case 0x0B05 -> "UPDATE";
            case 0x0B06 -> "OVERWRITE";
            case 0x0B08 -> "CHANGE_FWD_ADDR";
            case 0x0B0B -> "INSERT_MULTI";
            case 0x0B0C -> "DELETE_MULTI";
            case 0x0B10 -> "SUPP_LOG";
            case 0x0B14 -> "SHK";
            case 0x0B16 -> "KDOCMP";
            case 0x1301 -> "LOB_OP";
            case 0x1801 -> "DDL";
            case 0x1A02 -> "LOB_IDX";
            case 0x1A06 -> "LOB_DATA";
            default -> String.format("OP_0x%04X", opCode);
        };
    }

    /**
     * Fills transaction, position, table and status details on a rebuilt DML row. Status checks
     * run in order: encryption sets 1, and later checks leave a status of 1 untouched, so an
     * encrypted row keeps its unreliable mark.
     */
    private void populateSqlRecord(LogMinerContentsRecord contentsRecord, RedoRecord undoRecord, RedoRecord redoRecord) {
        Xid xid = undoRecord.xid;
        if (xid != null && !xid.equals(Xid.ZERO)) {
            String xidStr = xid.toString();
            Transaction tx = activeTransactions.get(xidStr);
            // The undo carries the xid even when the BEGIN was not seen (e.g. before --scn-start).
            contentsRecord.withXidScn(xid, null, null);
            if (tx != null) {
                contentsRecord.withXidScn(xid, tx.columnValues, tx.timestamp);
                if (tx.parentXid != null) {
                    contentsRecord.transaction = tx.parentXid.toString();
                }
            }
            // A transaction's first statement reads 0 from the map and gets 1; the next gets 2.
            int sequence = statementCounters.getOrDefault(xidStr, 0) + 1;
            statementCounters.put(xidStr, sequence);
            contentsRecord.withSequence(sequence);
        }

        contentsRecord.timestamp = timestamp;
        contentsRecord.withRowOffset(scn);
        // The dictionary fills names first; fillTableInfo afterwards fills only the gaps it left.
        dictionary.annotate(contentsRecord, undoRecord, redoRecord);
        boolean objectFallbackUsed = fillTableInfo(contentsRecord, undoRecord, redoRecord);

        // Operation codes 1 to 3 are the DML operations.
        boolean dmlOp = contentsRecord.operationCode >= 1 && contentsRecord.operationCode <= 3;

        if (dmlOp && contentsRecord.sqlStatement == null) {
            contentsRecord.failWith("SQL reconstruction failed");
        }

        // Status 1 marks the SQL as unreliable, 3 as incomplete.
        if (dmlOp && isEncrypted(undoRecord, redoRecord)) {
            contentsRecord.status = 1;
            appendMessage(contentsRecord, "encrypted tablespace redo; SQL reconstruction is not reliable");
        } else if (dmlOp && isCompressed(undoRecord, redoRecord)) {
            // Status 3 is set only while the status is still 0, so an earlier non-zero status is
            // kept.
            if (contentsRecord.status == 0) {
                contentsRecord.status = 3;
            }
            appendMessage(contentsRecord, "compressed row format detected; SQL reconstruction may be incomplete");
        }

        // Even when the dictionary named a table, a cluster segment row is renamed to the
        // object-number form, such as OBJ$5123 for object 5123, because the member table is
        // unknown.
        if (dmlOp && dictionary.isClusterSegment(undoRecord, redoRecord)
                && contentsRecord.status != 1) {
            if (contentsRecord.status == 0) {
                contentsRecord.status = 3;
            }
            int objNumber = DataDictionary.resolveObjNumber(undoRecord, redoRecord);
            if (objNumber > 0) {
                contentsRecord.tableName = "OBJ$" + objNumber;
            }
            appendMessage(contentsRecord, "cluster segment; member table could not be determined from KDO tabn");
        }

        // Reported only when a dictionary is loaded; with an empty dictionary the next check
        // covers the same case with its own message.
        if (dmlOp && objectFallbackUsed && !dictionary.isEmpty()
                && contentsRecord.status != 1) {
            if (contentsRecord.status == 0) {
                contentsRecord.status = 3;
            }
            appendMessage(contentsRecord, "dictionary miss; using OBJ$ object-id fallback names");
        }

        // With no dictionary loaded, any status except 1 becomes 3, including one set by the
        // checks above.
        if (dmlOp && dictionary.isEmpty() && contentsRecord.status != 1) {
            contentsRecord.status = 3;
            appendMessage(contentsRecord, "no dictionary loaded; using OBJ$/COL_ fallback names");
        }
    }

    /**
     * The transaction's own session is preferred, then the per-xid map; with neither, the row is
     * left unchanged.
     */
    private void attachSession(LogMinerContentsRecord contentsRecord, Xid xid) {
        if (contentsRecord == null || xid == null || xid.equals(Xid.ZERO)) {
            return;
        }
        String key = xid.toString();
        Transaction tx = activeTransactions.get(key);
        SessionInfo sessionInfo = tx != null && tx.sessionInfo != null ? tx.sessionInfo : sessionInfos.get(key);
        if (sessionInfo != null) {
            sessionInfo.applyTo(contentsRecord);
        }
    }

    /**
     * Returns whether the row uses a fallback name: either annotate already produced OBJ$<n>
     * without an owner, or the name was blank and is set here. For example, object 77 with a blank
     * name becomes OBJ$77 and returns true.
     */
    private boolean fillTableInfo(LogMinerContentsRecord contentsRecord, RedoRecord undoRecord, RedoRecord redoRecord) {
        int objNumber = DataDictionary.resolveObjNumber(undoRecord, redoRecord);
        int objectId = DataDictionary.resolveObjectId(undoRecord, redoRecord);
        boolean objectFallbackUsed = contentsRecord.tableOwner == null
                && isObjFallbackName(contentsRecord.tableName, objNumber);
        if ((contentsRecord.tableName == null || contentsRecord.tableName.isBlank()) && objNumber > 0) {
            contentsRecord.tableName = "OBJ$" + objNumber;
            contentsRecord.fullTableName = contentsRecord.tableName;
            objectFallbackUsed = true;
        }
        if ((contentsRecord.fullTableName == null || contentsRecord.fullTableName.isBlank())
                && contentsRecord.tableName != null) {
            contentsRecord.fullTableName = contentsRecord.tableName;
        }
        // The object id is filled only when unset, preferring the resolved object id and falling
        // back to the object number.
        if (contentsRecord.objectId <= 0) {
            if (objectId > 0) {
                contentsRecord.objectId = objectId;
            } else if (objNumber > 0) {
                contentsRecord.objectId = objNumber;
            }
        }
        // flagsB receives the object number when it is unset or not positive.
        if (contentsRecord.flagsB <= 0 && objNumber > 0) {
            contentsRecord.flagsB = objNumber;
        }
        // A row with an object but no type is marked as type 2, named TABLE.
        if (contentsRecord.objectTypeCode == 0 && objNumber > 0) {
            contentsRecord.objectTypeCode = 2;
            contentsRecord.objectTypeName = "TABLE";
        }
        return objectFallbackUsed;
    }

    private boolean isObjFallbackName(String tableName, int objNumber) {
        return objNumber > 0 && tableName != null && tableName.equals("OBJ$" + objNumber);
    }

    private boolean isCompressed(RedoRecord undoRecord, RedoRecord redoRecord) {
        return (undoRecord != null && undoRecord.compressed)
                || (redoRecord != null && redoRecord.compressed);
    }

    private boolean isEncrypted(RedoRecord undoRecord, RedoRecord redoRecord) {
        return (undoRecord != null && undoRecord.encrypted)
                || (redoRecord != null && redoRecord.encrypted);
    }

    /**
     * Passes no source records, so the row never gets raw column data.
     */
    private void dispatchSimple(LogMinerContentsRecord contentsRecord, Xid xid) {
        dispatchRecord(contentsRecord, xid, null, null);
    }

    /**
     * Shared tail for every row: stamp the position, attach the session, strip semicolons, apply
     * the option filter, then buffer or store. Filtered rows are dropped before buffering, so they
     * never count toward bufferedBytes.
     */
    private void dispatchRecord(LogMinerContentsRecord contentsRecord, Xid xid, RedoRecord undoRecord, RedoRecord redoRecord) {
        applyScnSequence(contentsRecord);
        attachSession(contentsRecord, xid);
        sanitizeSql(contentsRecord);
        if (!options.acceptsRecord(contentsRecord)) {
            return;
        }
        PendingRecord pending = new PendingRecord(contentsRecord, undoRecord, redoRecord);
        // Rows with no xid or a zero xid skip buffering and are stored at once, even in buffered
        // mode.
        if (options.isBufferTransactions() && xid != null && !xid.equals(Xid.ZERO)) {
            String xidStr = xid.toString();
            Transaction tx = activeTransactions.get(xidStr);
            if (tx != null) {
                tx.pendingRecords.add(pending);
                tx.bufferedBytes += contentsRecord.sqlStatement != null ? contentsRecord.sqlStatement.length() : 0L;
            }
        } else {
            try {
                storeRecord(pending);
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Error storing record", e);
            }
        }
    }

    /**
     * Stores each chunk of the row. Raw column data is kept only when tracking is enabled and a
     * source record exists; it is keyed by the id the repository returns for the first chunk.
     */
    private void storeRecord(PendingRecord pending) throws SQLException {
        boolean storeRawData = options.isTrackRedoValues() && pending.hasRedo();
        List<LogMinerContentsRecord> records = splitRecord(pending.sqlRecord);
        long contentsId = -1L;
        for (int index = 0; index < records.size(); index++) {
            LogMinerContentsRecord record = records.get(index);
            // Only the first chunk is flagged as the part with raw values; later chunks are
            // inserted as plain continuations.
            boolean isSqlPart = storeRawData && index == 0;
            long insertedId = transactionStore.insertRecord(record, isSqlPart);
            recordsStored++;
            if (isSqlPart) {
                contentsId = insertedId;
            }
        }

        // Raw values are written only for a positive id; the undo side is stored before the redo
        // side, and then the row is marked as having redo values.
        if (storeRawData && contentsId > 0) {
            storeColumns(contentsId, pending.undoRecord, false);
            storeColumns(contentsId, pending.redoRecord, true);
            transactionStore.updateRedoValues(contentsId);
        }
    }

    /**
     * Splits long SQL into chunkSize pieces. For example, with size 4000, 9000 chars of SQL and
     * 3000 of undo, there are 3 parts: part 0 has both, parts 1 and 2 have SQL only, and
     * lastRecord reads 1, 1, 0. The original row is reused as part 0 and is changed in place.
     */
    private List<LogMinerContentsRecord> splitRecord(LogMinerContentsRecord record) {
        int chunkSize = options.getChunkSize();
        // A size of 0 or less turns chunking off, and the row is stored whole as its own last
        // part.
        if (chunkSize <= 0) {
            record.lastRecord = 0;
            return List.of(record);
        }
        List<String> sqlChunks = chunkString(record.sqlStatement, chunkSize);
        List<String> undoChunks = chunkString(record.sqlUndoStatement, chunkSize);
        int chunkCount = Math.max(sqlChunks.size(), undoChunks.size());
        if (chunkCount <= 1) {
            record.lastRecord = 0;
            return List.of(record);
        }

        List<LogMinerContentsRecord> split = new ArrayList<>(chunkCount);
        for (int index = 0; index < chunkCount; index++) {
            LogMinerContentsRecord part = index == 0 ? record : record.copy();
            part.sqlStatement = index < sqlChunks.size() ? sqlChunks.get(index) : null;
            part.sqlUndoStatement = index < undoChunks.size() ? undoChunks.get(index) : null;
            part.lastRecord = index < chunkCount - 1 ? 1 : 0;
            split.add(part);
        }
        return split;
    }

    /**
     * Cuts the text into fixed-size pieces with a shorter tail. For example, length 10 and size 4
     * give pieces of 4, 4 and 2; the capacity (10+3)/4 = 3 is the rounded-up count. Null yields no
     * pieces.
     */
    private List<String> chunkString(String value, int chunkSize) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value.length() <= chunkSize) {
            return List.of(value);
        }
        List<String> chunks = new ArrayList<>((value.length() + chunkSize - 1) / chunkSize);
        for (int index = 0; index < value.length(); index += chunkSize) {
            chunks.add(value.substring(index, Math.min(value.length(), index + chunkSize)));
        }
        return chunks;
    }

    /**
     * A LOB record is stored as a single entry with column id 0. Otherwise each extracted column
     * gets dictionary metadata when a mapping exists; without one, index 0 becomes COL_1 with type
     * and length 0.
     */
    private void storeColumns(long rowId, RedoRecord record, boolean isRedo) throws SQLException {
        if (record == null) {
            return;
        }
        if (isLobDataRecord(record)) {
            transactionStore.insertRawData(rowId, 0, "LOB_DATA", isRedo, extractLobData(record), 113);
            return;
        }
        List<ColumnExtractor.ColumnData> columns = extractColumns(record);
        if (columns.isEmpty()) {
            return;
        }
        // The record is resolved on the undo or the redo side according to isRedo, so the same
        // object lookup works for both sources.
        int objNumber = DataDictionary.resolveObjNumber(isRedo ? null : record, isRedo ? record : null);
        int objectId = DataDictionary.resolveObjectId(isRedo ? null : record, isRedo ? record : null);
        for (ColumnExtractor.ColumnData column : columns) {
            DataDictionary.ColumnMapping mapping = dictionary.findColumnMapping(objNumber, objectId, column.getColumnIndex());
            // A mapping's column id is used only when it is positive; otherwise the position,
            // counted from 1, stands in.
            int columnId = mapping != null && mapping.columnId > 0 ? mapping.columnId : column.getColumnIndex() + 1;
            int dataType = mapping != null ? mapping.dataType : 0;
            int dataLength = mapping != null ? mapping.dataLength : 0;
            String columnName = mapping != null ? mapping.columnName : "COL_" + columnId;
            transactionStore.insertRawData(rowId, columnId, columnName, isRedo, column.getData(), dataType, dataLength);
        }
    }

    /**
     * Update and overwrite records use the update extractor. When nothing comes back and
     * supplemental columns exist, those are extracted instead. Any failure gives an empty list, so
     * the record simply stores no raw columns.
     */
    private List<ColumnExtractor.ColumnData> extractColumns(RedoRecord record) {
        try {
            List<ColumnExtractor.ColumnData> columns;
            switch (record.opCode) {
                case 0x0B05:
                case 0x0B06:
                    columns = ColumnExtractor.extractUpdateColumns(connection, record);
                    break;
                default:
                    columns = ColumnExtractor.extractColumns(connection, record);
                    break;
            }
            if ((columns == null || columns.isEmpty()) && record.suppColumnCount > 0) {
                columns = ColumnExtractor.extractSupplementalColumns(connection, record);
            }
            return columns != null ? columns : Collections.emptyList();
        } catch (Exception e) {
            logger.log(Level.FINE, "Could not extract raw columns for opcode " + RedoOpcode.formatCode(record.opCode), e);
            return Collections.emptyList();
        }
    }

    /**
     * Only LOB_OP and LOB_DATA records with a payload, a non-negative offset and a positive byte
     * count qualify.
     */
    private boolean isLobDataRecord(RedoRecord record) {
        // The bounds check keeps extractLobData inside payload. With 100 bytes and offset 90, 10
        // LOB bytes pass and 11 do not.
        return record != null
                && (record.opCode == 0x1301 || record.opCode == 0x1A06)
                && record.payload != null
                && record.rawDataOffset >= 0
                && record.lobDataBytes > 0
                && record.rawDataOffset + record.lobDataBytes <= record.payload.length;
    }

    /**
     * Relies on isLobDataRecord having passed; the copy covers exactly lobDataBytes bytes starting
     * at rawDataOffset.
     */
    private byte[] extractLobData(RedoRecord record) {
        return Arrays.copyOfRange(record.payload, record.rawDataOffset, record.rawDataOffset + record.lobDataBytes);
    }

    /**
     * Uses the collector's current position, not the record's own SCN, so callers must update it
     * before each batch of records.
     */
    private void applyScnSequence(LogMinerContentsRecord contentsRecord) {
        contentsRecord.withBlockPosition(scn, sequenceNumber, sequenceSubNumber);
    }

    private void sanitizeSql(LogMinerContentsRecord contentsRecord) {
        if (!options.isStripSemicolons()) {
            return;
        }
        contentsRecord.sqlStatement = stripTrailingSemicolon(contentsRecord.sqlStatement);
        contentsRecord.sqlUndoStatement = stripTrailingSemicolon(contentsRecord.sqlUndoStatement);
    }

    /**
     * Removes one semicolon only when it is the last character other than whitespace, and keeps
     * the whitespace after it. For example, "x;  " becomes "x  " and "a;;" becomes "a;".
     */
    private String stripTrailingSemicolon(String sql) {
        if (sql == null) {
            return null;
        }
        int end = sql.length();
        while (end > 0 && Character.isWhitespace(sql.charAt(end - 1))) {
            end--;
        }
        if (end > 0 && sql.charAt(end - 1) == ';') {
            return sql.substring(0, end - 1) + sql.substring(end);
        }
        return sql;
    }

    /**
     * Also resets both sequence numbers to 0.
     */
    public void setScn(long scn) {
        setScnAndSequence(scn, 0, 0);
    }

    public void setScnAndSequence(long scn, int sequenceNumber, int sequenceSubNumber) {
        this.scn = scn;
        this.sequenceNumber = sequenceNumber;
        this.sequenceSubNumber = sequenceSubNumber;
    }

    /**
     * Converts epoch seconds with the default-zone formatter above, so later rows carry text such
     * as "2000-01-01 12:00:00".
     */
    public void setTimestampEpoch(long epochSeconds) {
        timestamp = timestampFormat.format(Instant.ofEpochSecond(epochSeconds));
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Writes a marker row for an SCN. It is dispatched with no xid, so it is stored at once even
     * in buffered mode and gets no session details.
     */
    public void emitSystemRecord(long scn, long rowOffset) {
        LogMinerContentsRecord systemRecord = LogMinerContentsRecord.newMissingScn(
                scn, rowOffset, sequenceSubNumber, sequenceNumber);
        systemRecord.timestamp = timestamp;
        dispatchSimple(systemRecord, null);
    }

    /**
     * Logs how many transactions are still open. In buffered mode their held statements are not
     * stored. It then flushes the repository batch and logs the final counters.
     */
    public void finish() throws SQLException {
        // Emit any pending transactions as partial
        if (!activeTransactions.isEmpty()) {
            logger.warning("Finishing with " + activeTransactions.size() + " uncommitted transactions");
            
            if (!options.isBufferTransactions()) {
                for (Transaction tx : activeTransactions.values()) {
                    for (PendingRecord pending : tx.pendingRecords) {
                        pending.sqlRecord.withMessage("PARTIAL - uncommitted");
                        dispatchRecord(pending.sqlRecord, tx.startXid, pending.undoRecord, pending.redoRecord);
                    }
                }
            }
        }
        
        // Flush any remaining data
        transactionStore.flushBatch();
        
        logger.info(String.format(
            "LogMiner collection finished: processed=%d, stored=%d, txStarted=%d, txCommitted=%d, txRolledBack=%d, errors=%d",
            recordsProcessed, recordsStored, transactionsStarted, transactionsCommitted, transactionsRolledBack, errorsSkipped));
    }

    /**
     * Returns a snapshot in a fixed key order; activeTransactions is the number still open at the
     * time of the call.
     */
    public Map<String, Long> getStatistics() {
        Map<String, Long> stats = new LinkedHashMap<>();
        stats.put("recordsProcessed", recordsProcessed);
        stats.put("recordsStored", recordsStored);
        stats.put("transactionsStarted", transactionsStarted);
        stats.put("transactionsCommitted", transactionsCommitted);
        stats.put("transactionsRolledBack", transactionsRolledBack);
        stats.put("errorsSkipped", errorsSkipped);
        stats.put("activeTransactions", (long) activeTransactions.size());
        return stats;
    }
}
