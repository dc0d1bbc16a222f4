/*
 * Turns parsed redo records into flat rows shaped like LogMiner contents entries, each holding an
 * SCN, transaction, object, SQL, status, offset and session data. Each factory except
 * newMissingScn first copies shared values from a RedoRecord through initFrom, then sets its own
 * operation name, operation code, SQL text and status on top. The with* methods change the same
 * instance and return it, so callers can chain them after a factory. Session values are merged
 * with a first-non-blank rule, and copy clones every field one by one into a new record.
 */
package solsara;

import java.util.Map;
import java.util.StringJoiner;

/**
 * LogMiner V$LOGMNR_CONTENTS 레코드.
 */
public class LogMinerContentsRecord {
    // ========== 핵심 SCN 정보 ==========
    public long scn;                      // SCN (System Change Number)
    public int redoThread;                // Redo thread ID

    // ========== System Change Number 상세 ==========
    public Long startScn;                 // 트랜잭션 시작 SCN
    /**
     * Stays null unless newCommit or withCommitScn sets it, so null here means no commit SCN is
     * known.
     */
    public Long commitScn;                // 커밋 시 SCN

    // ========== 데이터 정보 ==========
    public String rowData;                // Row 데이터

    // ========== SQL 정보 ==========
    public String sqlRedo;                // Redo SQL (Forward operation)
    /**
     * The factories put their SQL in sqlStatement and sqlUndoStatement; sqlRedo is only written by
     * withXidScn, and sqlUndo only by newCommit and withCommitScn.
     */
    public String sqlUndo;                // Undo SQL (Rollback operation)
    public String timestamp;              // Change time (TIMESTAMP column)
    public String rba;                    // Redo byte address (RS_ID column)

    // ========== 트랜잭션 정보 ==========
    public String xid;                    // Transaction ID (XID)
    public int xidUsn;                    // XID Undo Segment Number (USN)
    public int xidSlot;                   // XID Transaction Slot
    public long xidSqn;                   // XID Sequence Number

    // ========== Operation 정보 ==========
    public String operation;              // Operation type (INSERT, UPDATE, DELETE, etc.)
    public int operationCode;             // Operation code (1=INSERT, 2=DELETE, 3=UPDATE, 7=COMMIT)
    public int redoKind;                  // Redo record kind
    public String operationGroup;         // Higher-level operation group (normalized from RedoOpcode)

    // ========== 테이블/객체 정보 ==========
    public String tableOwner;             // Table owner/schema
    public String fullTableName;          // Fully qualified table/object name
    public String tableName;              // Table name
    public int objectTypeCode;            // Oracle object type code (or object class)
    public String objectTypeName;         // Object type name (e.g., TABLE)
    public String tableAlias;             // Table alias (if any)
    public int objectId;                  // Object ID (0 if unknown)
    public int flagsA;                    // LogMiner flags A
    public int flagsB;                    // LogMiner flags B
    public String dataObjectFullId;       // Object / data object / block / slot identifier string
    public String sqlStatement;           // Reconstructed SQL statement
    public String sqlUndoStatement;       // Reconstructed UNDO SQL statement
    public String objectIdText;           // Data object / block / slot identifier string
    /**
     * initFrom resets sequence and lastRecord to 0; withSequence and markLast set them when a
     * statement is split over several records.
     */
    public int sequence;                  // Sequence number for grouped statements
    public int lastRecord;                // 1 if this record closes a grouped statement

    // ========== 상태 정보 ==========
    public int status;                    // Status (0=success, non-zero=error)
    public String message;                // Status message
    public int rollbackFlag;              // Rollback flag (1=rollback, 0=normal)

    // ========== Offset 정보 ==========
    public long recordLength;             // Redo record length
    public long endOffset;                // Redo record end offset
    public int blockOffset;               // Block offset of redo block
    public int blockNumber;               // Redo block number
    public int blockByteOffset;           // Byte offset inside block
    public String sqlSegment;             // Current SQL segment

    // ========== RBA 정보 ==========
    public int rbaSequence;               // RBA sequence number
    public int flagC;                     // RBA flag
    public int threadSequence;            // Thread sequence number
    public String transaction;            // Transaction identifier

    // ========== 사용자/세션 정보 ==========
    public String username;               // Database username
    public String osUserName;             // OS username
    public String machineName;            // Machine/workstation name
    /**
     * The boxed session numbers stay null until a positive value arrives from a RedoRecord, its
     * session map or withSessionDetails.
     */
    public Integer auditSessionId;        // Audit session ID (audsid)
    public Integer sessionNumber;         // Session number (sid)
    public Integer serialNumber;          // Session serial number
    public String clientId;               // Client identifier (e.g., application user)
    public String sessionInfo;            // Raw session info string

    // ========== 물리적 로케이션 ==========
    public long offsetBytes;              // 파일 내 바이트 오프셋
    public long rowOffset;                // Row 시작까지 오프셋
    public int sizeBytes;                 // 블록 크기 (bytes)
    public int sizeBlocks;                // 블록 개수

    // ========== Factory Methods ==========

    /**
     * INSERT 레코드 생성
     */
    public static LogMinerContentsRecord newInsert(RedoRecord rec, String sqlRedo, String sqlUndo) {
        // initFrom runs first so the operation, code and SQL set after it are not overwritten; the
        // redo and undo SQL go to sqlStatement and sqlUndoStatement.
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.initFrom(rec);
        r.operation = "INSERT";
        r.operationCode = LogMinerContentsRecord.CODE_INSERT;
        r.sqlStatement = sqlRedo;
        r.sqlUndoStatement = sqlUndo;
        return r;
    }

    /**
     * UPDATE 레코드 생성
     */
    public static LogMinerContentsRecord newUpdate(RedoRecord rec, String sqlRedo, String sqlUndo) {
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.initFrom(rec);
        r.operation = "UPDATE";
        r.operationCode = LogMinerContentsRecord.CODE_UPDATE;
        r.sqlStatement = sqlRedo;
        r.sqlUndoStatement = sqlUndo;
        return r;
    }

    /**
     * DELETE 레코드 생성
     */
    public static LogMinerContentsRecord newDelete(RedoRecord rec, String sqlRedo, String sqlUndo) {
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.initFrom(rec);
        r.operation = "DELETE";
        r.operationCode = LogMinerContentsRecord.CODE_DELETE;
        r.sqlStatement = sqlRedo;
        r.sqlUndoStatement = sqlUndo;
        return r;
    }

    /**
     * COMMIT 레코드 생성
     */
    public static LogMinerContentsRecord newCommit(RedoRecord rec, long commitScn, String sqlUndo) {
        // The commit SCN comes from the argument rather than the RedoRecord, and the given undo
        // text goes to sqlUndo while sqlUndoStatement is cleared to null.
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.initFrom(rec);
        r.operation = "COMMIT";
        r.operationCode = LogMinerContentsRecord.CODE_COMMIT;
        r.commitScn = commitScn;
        r.sqlUndo = sqlUndo;
        r.sqlStatement = "COMMIT;";
        r.sqlUndoStatement = null;
        return r;
    }

    /**
     * No other factory sets rollbackFlag to 1.
     */
    public static LogMinerContentsRecord newRollback(RedoRecord rec) {
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.initFrom(rec);
        r.operation = "ROLLBACK";
        r.operationCode = LogMinerContentsRecord.CODE_ROLLBACK;
        r.rollbackFlag = 1;
        r.sqlStatement = "ROLLBACK;";
        r.sqlUndoStatement = null;
        return r;
    }

    /**
     * 누락된 SCN 범위를 표시하는 레코드 생성
     */
    public static LogMinerContentsRecord newMissingScn(long startScn, long endScn,
            int startOffsetBytes, int endOffsetBytes) {
        // initFrom is skipped, so the transaction, table and session fields keep their defaults
        // and only the SCN range is recorded; for startScn 100 and endScn 250 the message reads
        // "missing redo between SCN 100 and 250", and endScn appears only in that text.
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.scn = startScn;
        r.operation = "MISSING_SCN";
        r.operationCode = LogMinerContentsRecord.CODE_MISSING_SCN;
        r.status = STATUS_MISSING;
        r.sizeBytes = startOffsetBytes;
        r.sizeBlocks = endOffsetBytes;
        r.message = "missing redo between SCN " + startScn + " and " + endScn;
        return r;
    }

    /**
     * START 레코드 생성
     */
    public static LogMinerContentsRecord newStart(RedoRecord rec) {
        // startScn is copied from the scn that initFrom derived, so a RedoRecord with a null SCN
        // gives a start SCN of 0.
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.initFrom(rec);
        r.operation = "START";
        r.operationCode = 6;
        r.startScn = r.scn;
        r.sqlStatement = null;
        r.sqlUndoStatement = null;
        return r;
    }

    /**
     * DDL 레코드 생성
     */
    public static LogMinerContentsRecord newDdl(RedoRecord rec, String sqlRedo) {
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.initFrom(rec);
        r.operation = "DDL";
        r.operationCode = LogMinerContentsRecord.CODE_DDL;
        r.sqlStatement = sqlRedo;
        r.sqlUndoStatement = null;
        return r;
    }

    /**
     * The opcode supplies the operation name and dmlKind code; the object type from initFrom is
     * replaced only when objectClass is non-zero, and status becomes STATUS_OK only for
     * data-change opcodes, otherwise STATUS_ERROR.
     */
    public static LogMinerContentsRecord fromOperation(RedoRecord rec, RedoOpcode opcode, String message) {
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.initFrom(rec);
        r.operation = opcode.name;
        r.operationCode = opcode.dmlKind;
        if (opcode.objectClass != 0) {
            r.objectTypeCode = opcode.objectClass;
            r.objectTypeName = opcode.objectKind;
        }
        r.status = opcode.isDataChange ? STATUS_OK : STATUS_ERROR;
        r.message = message;
        return r;
    }

    /**
     * Marks the record as an internal entry with code 0 and STATUS_ERROR, keeping the caller's
     * message.
     */
    public static LogMinerContentsRecord newInternal(RedoRecord rec, String message) {
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.initFrom(rec);
        r.operation = "INTERNAL";
        r.operationCode = LogMinerContentsRecord.CODE_INTERNAL;
        r.status = STATUS_ERROR;
        r.message = message;
        return r;
    }

    /**
     * Unlike newInternal, this factory uses STATUS_MISSING and code 255.
     */
    public static LogMinerContentsRecord newUnsupported(RedoRecord rec, String message) {
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.initFrom(rec);
        r.operation = "UNSUPPORTED";
        r.operationCode = LogMinerContentsRecord.CODE_UNSUPPORTED;
        r.status = STATUS_MISSING;
        r.message = message;
        return r;
    }

    /**
     * Common initialization from RedoRecord
     */
    private void initFrom(RedoRecord rec) {
        // A null SCN on the redo record becomes 0 instead of failing.
        this.scn = rec.scn != null ? rec.scn.getRawValue() : 0;
        this.redoThread = rec.redoThread;
        // offsetBytes is the value that withBlockPosition later splits into a block number and an
        // in-block offset.
        this.offsetBytes = rec.absoluteOffset;
        // threadSequence and rbaSequence both take the same redo sequence number.
        this.threadSequence = rec.sequenceNumber;
        this.rbaSequence = rec.sequenceNumber;
        this.objectId = rec.objectNumber;

        // A positive object number gives a placeholder name, for example object 5123 becomes
        // "OBJ$5123" with a null owner and type TABLE; withTable can replace this once a real name
        // is known.
        if (rec.objectNumber > 0) {
            this.tableOwner = null;
            this.tableName = "OBJ$" + rec.objectNumber;
            this.fullTableName = this.tableName;
            this.objectTypeCode = 2; // TABLE
            this.objectTypeName = "TABLE";
        }

        // A null xid and Xid.ZERO are both treated as having no transaction, so xid stays null and
        // the three parts stay 0.
        if (rec.xid != null && !rec.xid.equals(Xid.ZERO)) {
            this.xid = rec.xid.toString();
            this.xidUsn = rec.xid.getHigh16();
            this.xidSlot = rec.xid.getMid16();
            this.xidSqn = rec.xid.getLow32();
        }

        if (rec.parentXid != null) {
            this.transaction = rec.parentXid.toString();
        }

        // Called while username, osUserName, machineName and clientId are still null, so session
        // values can only come from the record itself.
        withSessionInfo(rec);
        // dataObjectFullId is null when there is no object number, but objectIdText is always
        // built; with dataObjectNumber 77, bdba 0x01400085 and slot 3, the mask keeps the low 22
        // bits (133) and gives "77.133.3".
        this.dataObjectFullId = formatDataObjectId(rec);
        this.objectIdText = String.format("%d.%d.%d", rec.dataObjectNumber, rec.bdba & 0x3FFFFF, rec.slot);
        // Status is reset to STATUS_OK here, so a factory must set any other status after calling
        // initFrom.
        this.status = STATUS_OK;
        this.sequence = 0;
        this.lastRecord = 0;
        // redoKind keeps the raw opcode number, while operationGroup takes the operation value
        // from the RedoOpcode lookup.
        RedoOpcode opcode = RedoOpcode.forCode(rec.opCode);
        this.redoKind = rec.opCode;
        this.operationGroup = opcode.operation;
    }

    /**
     * Same layout as objectIdText with the object number in front, for example "5123.77.133.3".
     */
    private String formatDataObjectId(RedoRecord rec) {
        if (rec.objectNumber <= 0) {
            return null;
        }
        return String.format("%d.%d.%d.%d", rec.objectNumber, rec.dataObjectNumber, rec.bdba & 0x3FFFFF, rec.slot);
    }

    // Builder pattern for optional fields
    public LogMinerContentsRecord withXidScn(Xid transaction, Uint64Value startScn, String sqlRedo) {
        // A null transaction leaves in place any xid fields set by initFrom, but sqlRedo is always
        // overwritten, even with null.
        if (transaction != null) {
            this.xid = transaction.toString();
            this.xidUsn = transaction.getHigh16();
            this.xidSlot = transaction.getMid16();
            this.xidSqn = transaction.getLow32();
        }
        if (startScn != null) {
            this.startScn = startScn.getRawValue();
        }
        this.sqlRedo = sqlRedo;
        return this;
    }

    /**
     * A null commit SCN keeps the current value, while sqlUndo is always replaced.
     */
    public LogMinerContentsRecord withCommitScn(Uint64Value commitScn, String sqlUndo) {
        if (commitScn != null) {
            this.commitScn = commitScn.getRawValue();
        }
        this.sqlUndo = sqlUndo;
        return this;
    }

    /**
     * Replaces the OBJ$ placeholder from initFrom; fullTableName gets the bare table name, not
     * owner.table.
     */
    public LogMinerContentsRecord withTable(String owner, String table, String alias) {
        this.tableOwner = owner;
        this.tableName = table;
        this.fullTableName = table;
        this.tableAlias = alias;
        return this;
    }

    public LogMinerContentsRecord withRowOffset(long rowOffset) {
        this.rowOffset = rowOffset;
        return this;
    }

    public LogMinerContentsRecord withBlockPosition(long rowOffset, int blockOffset, int sizeBytes) {
        this.rowOffset = rowOffset;
        this.sizeBlocks = blockOffset;
        this.sizeBytes = sizeBytes;
        this.blockOffset = blockOffset;
        // The split uses offsetBytes from initFrom and runs only when it is positive; for
        // offsetBytes 1300 it gives blockNumber 2 and blockByteOffset 276, while records with
        // offset 0 keep both at 0.
        if (this.offsetBytes > 0) {
            this.blockNumber = (int) (this.offsetBytes / 512);
            this.blockByteOffset = (int) (this.offsetBytes % 512);
        }
        return this;
    }

    public LogMinerContentsRecord withSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public LogMinerContentsRecord markLast() {
        this.lastRecord = 1;
        return this;
    }

    /**
     * Copies each field into a new record; strings and boxed numbers are immutable, so changing
     * the copy does not affect the source, and any new field has to be added here or copies will
     * silently lose it.
     */
    public LogMinerContentsRecord copy() {
        LogMinerContentsRecord r = new LogMinerContentsRecord();
        r.scn = this.scn;
        r.redoThread = this.redoThread;
        r.startScn = this.startScn;
        r.commitScn = this.commitScn;
        r.rowData = this.rowData;
        r.sqlRedo = this.sqlRedo;
        r.sqlUndo = this.sqlUndo;
        r.xid = this.xid;
        r.xidUsn = this.xidUsn;
        r.xidSlot = this.xidSlot;
        r.xidSqn = this.xidSqn;
        r.operation = this.operation;
        r.operationCode = this.operationCode;
        r.redoKind = this.redoKind;
        r.operationGroup = this.operationGroup;
        r.tableOwner = this.tableOwner;
        r.fullTableName = this.fullTableName;
        r.tableName = this.tableName;
        r.objectTypeCode = this.objectTypeCode;
        r.objectTypeName = this.objectTypeName;
        r.tableAlias = this.tableAlias;
        r.objectId = this.objectId;
        r.flagsA = this.flagsA;
        r.flagsB = this.flagsB;
        r.dataObjectFullId = this.dataObjectFullId;
        r.sqlStatement = this.sqlStatement;
        r.sqlUndoStatement = this.sqlUndoStatement;
        r.objectIdText = this.objectIdText;
        r.timestamp = this.timestamp;
        r.rba = this.rba;
        r.sequence = this.sequence;
        r.lastRecord = this.lastRecord;
        r.status = this.status;
        r.message = this.message;
        r.rollbackFlag = this.rollbackFlag;
        r.recordLength = this.recordLength;
        r.endOffset = this.endOffset;
        r.blockOffset = this.blockOffset;
        r.blockNumber = this.blockNumber;
        r.blockByteOffset = this.blockByteOffset;
        r.sqlSegment = this.sqlSegment;
        r.rbaSequence = this.rbaSequence;
        r.flagC = this.flagC;
        r.threadSequence = this.threadSequence;
        r.transaction = this.transaction;
        r.username = this.username;
        r.osUserName = this.osUserName;
        r.machineName = this.machineName;
        r.auditSessionId = this.auditSessionId;
        r.sessionNumber = this.sessionNumber;
        r.serialNumber = this.serialNumber;
        r.clientId = this.clientId;
        r.sessionInfo = this.sessionInfo;
        r.offsetBytes = this.offsetBytes;
        r.rowOffset = this.rowOffset;
        r.sizeBytes = this.sizeBytes;
        r.sizeBlocks = this.sizeBlocks;
        return r;
    }

    public LogMinerContentsRecord withMessage(String message) {
        this.message = message;
        return this;
    }

    public LogMinerContentsRecord withSessionInfo(RedoRecord rec) {
        // A null record leaves the instance unchanged, so initFrom and callers can pass one
        // without checking.
        if (rec == null) {
            return this;
        }
        // Positive numbers on the RedoRecord are applied first; positive values parsed from the
        // session map later override them.
        if (rec.sessionNumber > 0) {
            this.sessionNumber = rec.sessionNumber;
        }
        if (rec.serialNumber > 0) {
            this.serialNumber = rec.serialNumber;
        }
        if (rec.auditSessionId > 0) {
            this.auditSessionId = rec.auditSessionId;
        }
        Map<String, String> info = rec.sessionInfo;
        // When there is no map, the name fields and sessionInfo keep their current values.
        if (info == null || info.isEmpty()) {
            return this;
        }

        // Precedence is CURRENT_USER_NAME, then LOGIN_USER_NAME, then the existing username, with
        // blanks skipped and the result trimmed; a blank CURRENT_USER_NAME and " app_user " as
        // login name give "app_user".
        String effectiveUser = firstNonBlank(info.get("CURRENT_USER_NAME"), info.get("LOGIN_USER_NAME"), this.username);
        this.username = effectiveUser;
        this.osUserName = firstNonBlank(info.get("OS_USER_NAME"), this.osUserName);
        this.machineName = firstNonBlank(info.get("MACHINE_NAME"), this.machineName);
        this.clientId = firstNonBlank(info.get("CLIENT_ID"), this.clientId);
        // sessionInfo is replaced by the whole map rendered as text, not merged with an earlier
        // value.
        this.sessionInfo = joinSessionAttributes(info);

        // Map values count only if they parse as positive integers; "abc" or "0" leave the earlier
        // numbers in place.
        Integer sid = parsePositiveInt(info.get("AUDIT_SESSION_ID"));
        if (sid != null) {
            this.auditSessionId = sid;
        }
        Integer num = parsePositiveInt(info.get("SESSION_NUMBER"));
        if (num != null) {
            this.sessionNumber = num;
        }
        Integer serial = parsePositiveInt(info.get("SERIAL_NUMBER"));
        if (serial != null) {
            this.serialNumber = serial;
        }
        return this;
    }

    /**
     * Non-blank or positive arguments win, and missing ones keep the current values; unlike
     * withSessionInfo, sessionInfo is only replaced when the argument is non-blank.
     */
    public LogMinerContentsRecord withSessionDetails(String username, String osUserName, String machineName,
            Integer auditSessionId, Integer sessionNumber, Integer serialNumber,
            String clientId, String sessionInfo) {
        this.username = firstNonBlank(username, this.username);
        this.osUserName = firstNonBlank(osUserName, this.osUserName);
        this.machineName = firstNonBlank(machineName, this.machineName);
        this.clientId = firstNonBlank(clientId, this.clientId);
        this.sessionInfo = firstNonBlank(sessionInfo, this.sessionInfo);
        if (auditSessionId != null && auditSessionId > 0) {
            this.auditSessionId = auditSessionId;
        }
        if (sessionNumber != null && sessionNumber > 0) {
            this.sessionNumber = sessionNumber;
        }
        if (serialNumber != null && serialNumber > 0) {
            this.serialNumber = serialNumber;
        }
        return this;
    }

    /**
     * Uses the same STATUS_MISSING as newUnsupported and replaces any earlier message.
     */
    public LogMinerContentsRecord failWith(String reason) {
        this.status = STATUS_MISSING;
        this.message = reason;
        return this;
    }

    @Override
    public String toString() {
        // Owner is often null, so a placeholder table prints as "null.OBJ$5123".
        return String.format("LogMinerContentsRecord{scn=%d, op=%s, table=%s.%s, xid=%s}",
                scn, operation, tableOwner, tableName, xid);
    }

    /**
     * Returns the first value that is non-null and not whitespace-only, trimmed, or null when
     * there is none, including when the varargs array itself is null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        return null;
    }

    /**
     * Trims before parsing, so " 12 " gives 12, while "0", negative numbers, blanks and text that
     * is not a number all give null.
     */
    private static Integer parsePositiveInt(String value) {
        String trimmed = firstNonBlank(value);
        if (trimmed == null) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(trimmed);
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Entries follow the map's own iteration order and blank values are dropped; {A="x", B=" "}
     * gives "A=x", and a map with only blank values gives null instead of an empty string.
     */
    private static String joinSessionAttributes(Map<String, String> info) {
        StringJoiner joiner = new StringJoiner("; ");
        for (Map.Entry<String, String> entry : info.entrySet()) {
            String value = firstNonBlank(entry.getValue());
            if (value != null) {
                joiner.add(entry.getKey() + "=" + value);
            }
        }
        String joined = joiner.toString();
        return joined.isEmpty() ? null : joined;
    }

    /**
     * The CODE_* values are the operationCode numbers set by the factories.
     */
    public static final int CODE_INSERT = 1;

    public static final int CODE_DELETE = 2;

    public static final int CODE_UPDATE = 3;

    public static final int CODE_DDL = 5;

    public static final int CODE_START = 6;

    public static final int CODE_COMMIT = 7;

    public static final int CODE_ROLLBACK = 36;

    public static final int KIND_9 = 9;

    public static final int KIND_10 = 10;

    public static final int KIND_28 = 28;

    public static final int KIND_11 = 11;

    public static final int CODE_MISSING_SCN = 34;

    public static final int CODE_INTERNAL = 0;

    public static final int CODE_UNSUPPORTED = 255;

    public static final int KIND_2 = 2;

    public static final int KIND_3 = 3;

    public static final int KIND_4 = 4;

    public static final int KIND_21 = 21;

    public static final int KIND_40 = 40;

    /**
     * STATUS_OK is the default that initFrom sets on every record it fills.
     */
    public static final int STATUS_OK = 0;

    /**
     * Set by newMissingScn, newUnsupported and failWith.
     */
    public static final int STATUS_MISSING = 1;

    /**
     * Set by newInternal and by fromOperation for opcodes that are not data changes.
     */
    public static final int STATUS_ERROR = 2;

    public static final int STATUS_OTHER = 3;
}
