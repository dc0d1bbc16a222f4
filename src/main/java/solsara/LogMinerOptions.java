package solsara;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Options of a log mining session. The demo sets each option under one name and the session,
 * collector and repository read it under another; both names reach the same field. Setters return
 * this for chaining.
 */
public class LogMinerOptions {

    /** Option flag bits, as stored in LOGMNR$SESSIONS.OPTIONS_FLAGS. */
    public static final int COMMITTED_DATA_ONLY = 2;
    public static final int SKIP_CORRUPTION = 4;
    public static final int DDL_DICT_TRACKING = 8;
    public static final int NO_SQL_DELIMITER = 64;
    public static final int NO_ROWID_IN_STMT = 2048;

    private Uint64Value startScn;
    private Uint64Value endScn;
    private String outputDatabase;
    private boolean storeRawData;
    private boolean committedDataOnly;
    private boolean generateUndoSql = true;
    private boolean generateRedoSql = true;
    private boolean noRowId;
    private boolean noSqlDelimiter;
    private boolean ddlDictTracking;
    private boolean includeInternal;
    private boolean skipCorruption;
    private String[] systemDataFiles = new String[0];
    private boolean dictionaryBigEndian;
    private String dictionaryName;
    private String dictionaryPath;
    private int dbVersion;
    private int maxSqlLength;
    private String ownerFilter;
    private String tableFilter;
    private String xidFilter;
    private String operationsFilter;

    public LogMinerOptions setStartScn(long scn) { this.startScn = new Uint64Value(scn); return this; }
    public LogMinerOptions setEndScn(long scn) { this.endScn = new Uint64Value(scn); return this; }
    /** Null when unset. */
    public Uint64Value getStartScn() { return startScn; }
    public Uint64Value getEndScn() { return endScn; }

    /** True when no bound is set or the SCN lies inside the bounds (unsigned); a null SCN passes. */
    public boolean isWithinScnRange(Uint64Value scn) {
        if (scn == null) {
            return true;
        }
        return (startScn == null || scn.compareUnsigned(startScn) >= 0)
            && (endScn == null || scn.compareUnsigned(endScn) <= 0);
    }

    /** Repository path; null means an in-memory repository. */
    public LogMinerOptions setOutputDatabase(String path) { this.outputDatabase = path; return this; }
    public String getDatabaseName() { return outputDatabase; }

    /** Keep raw column values (LOGMNR$RAW_DATA, MINE_VALUE). */
    public LogMinerOptions setStoreRawData(boolean value) { this.storeRawData = value; return this; }
    public boolean isTrackRedoValues() { return storeRawData; }

    /** Buffer changes until COMMIT; rolled-back and open transactions are left out. */
    public LogMinerOptions setCommittedDataOnly(boolean value) { this.committedDataOnly = value; return this; }
    public boolean isBufferTransactions() { return committedDataOnly; }

    public LogMinerOptions setGenerateUndoSql(boolean value) { this.generateUndoSql = value; return this; }
    public boolean isGenerateUndo() { return generateUndoSql; }

    public LogMinerOptions setGenerateRedoSql(boolean value) { this.generateRedoSql = value; return this; }

    public LogMinerOptions setNoRowId(boolean value) { this.noRowId = value; return this; }
    public boolean isDisableRowid() { return noRowId; }

    public LogMinerOptions setNoSqlDelimiter(boolean value) { this.noSqlDelimiter = value; return this; }
    public boolean isStripSemicolons() { return noSqlDelimiter; }

    public LogMinerOptions setDdlDictTracking(boolean value) { this.ddlDictTracking = value; return this; }
    public boolean isTrackDictionary() { return ddlDictTracking; }

    /** Also keep internal, index, LOB and unknown operations. */
    public LogMinerOptions setIncludeInternal(boolean value) { this.includeInternal = value; return this; }
    public boolean isIncludeAll() { return includeInternal; }

    public LogMinerOptions setSkipCorruption(boolean value) { this.skipCorruption = value; return this; }
    public boolean isContinueOnError() { return skipCorruption; }

    /** SYSTEM datafiles to build the dictionary from; never null. */
    public LogMinerOptions setSystemDataFiles(String[] files) { this.systemDataFiles = files != null ? files : new String[0]; return this; }
    public String[] getSystemDataFiles() { return systemDataFiles; }
    public String[] getDataFiles() { return systemDataFiles; }

    public LogMinerOptions setDictionaryBigEndian(boolean value) { this.dictionaryBigEndian = value; return this; }
    public boolean isDictionaryBigEndian() { return dictionaryBigEndian; }
    public boolean isStrict() { return dictionaryBigEndian; }

    public LogMinerOptions setDictionaryName(String name) { this.dictionaryName = name; return this; }
    public String getDictionaryName() { return dictionaryName; }
    public String getDbName() { return dictionaryName; }

    public LogMinerOptions setDictionaryPath(String path) { this.dictionaryPath = path; return this; }
    public String getDictionaryPath() { return dictionaryPath; }

    /** Forced redo version; 0 takes it from each file header. */
    public LogMinerOptions setDbVersion(int version) { this.dbVersion = version; return this; }
    public int getVersion() { return dbVersion; }

    /** SQL longer than this is split over rows (CSF); 0 or less keeps it whole. */
    public LogMinerOptions setMaxSqlLength(int length) { this.maxSqlLength = length; return this; }
    public int getChunkSize() { return maxSqlLength; }

    public LogMinerOptions setOwnerFilter(String owner) { this.ownerFilter = owner; return this; }
    public LogMinerOptions setTableFilter(String table) { this.tableFilter = table; return this; }
    public LogMinerOptions setXidFilter(String xid) { this.xidFilter = xid; return this; }
    /** Comma-separated operations, e.g. "INSERT,DELETE". */
    public LogMinerOptions setOperationsFilter(String operations) { this.operationsFilter = operations; return this; }

    /**
     * Owner and table match case-insensitively (rows without an owner, such as COMMIT, fail an
     * owner filter), the XID by value, the operation against the comma list.
     */
    public boolean acceptsRecord(LogMinerContentsRecord record) {
        if (ownerFilter != null && (record.tableOwner == null || !record.tableOwner.equalsIgnoreCase(ownerFilter))) {
            return false;
        }
        if (tableFilter != null && (record.tableName == null || !record.tableName.equalsIgnoreCase(tableFilter))) {
            return false;
        }
        if (xidFilter != null && (record.xid == null || !Xid.parse(record.xid).equals(Xid.parse(xidFilter)))) {
            return false;
        }
        if (operationsFilter != null) {
            Set<String> operations = Arrays.stream(operationsFilter.split(","))
                .map(s -> s.trim().toUpperCase(Locale.ROOT)).collect(Collectors.toSet());
            return record.operation != null && operations.contains(record.operation.toUpperCase(Locale.ROOT));
        }
        return true;
    }

    public boolean isMultiline() { return false; }
    public boolean isQuiet() { return false; }
    public String getStartTime() { return null; }
    public String getEndTime() { return null; }

    public int getOptionsFlags() {
        return (committedDataOnly ? COMMITTED_DATA_ONLY : 0) | (skipCorruption ? SKIP_CORRUPTION : 0)
            | (ddlDictTracking ? DDL_DICT_TRACKING : 0) | (noSqlDelimiter ? NO_SQL_DELIMITER : 0)
            | (noRowId ? NO_ROWID_IN_STMT : 0);
    }

    /** The options as the JSON the repository stores and reads back (no space after a colon). */
    public String getOptionsString() {
        StringBuilder sb = new StringBuilder("{\"options\":").append(getOptionsFlags());
        if (startScn != null) {
            sb.append(",\"startScn\":").append(startScn.getValue());
        }
        if (endScn != null) {
            sb.append(",\"endScn\":").append(endScn.getValue());
        }
        appendString(sb, "dictionaryPath", dictionaryPath);
        appendString(sb, "dictionaryName", dictionaryName);
        return sb.append('}').toString();
    }

    private static void appendString(StringBuilder sb, String key, String value) {
        if (value != null) {
            sb.append(",\"").append(key).append("\":\"")
                .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
    }
}
