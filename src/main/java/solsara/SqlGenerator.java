/*
 * Turns redo records into SQL text, either replaying a change (FORWARD) or writing the statement
 * that undoes it (REVERSE). Each public build method picks a private formatter by direction. The
 * formatter resolves object and data object numbers and asks the DataDictionary resolver for table
 * names, column names and type mappings. It pulls column values through ColumnExtractor from the
 * primary record or its companion, and renders each value with formatBoundValue. The chainable
 * setters change shared state that later build calls read, so configure before building.
 */
package solsara;

import java.util.List;

/**
 * Generates SQL statements from redo records.
 */
public class SqlGenerator {

    /**
     * Passed into every ColumnExtractor call and every row-slot lookup; it is fixed at
     * construction and never reassigned.
     */
    private final ByteOrderCodec dictionary;
    private Direction direction = Direction.FORWARD;
    private ColumnNaming columnNaming = ColumnNaming.POSITIONAL;
    /**
     * When false, the update formatters and formatDelete leave ROWID out once column predicates
     * exist; formatDeleteRows and a predicate-less DELETE still match on ROWID.
     */
    private boolean useRowid = true;
    /**
     * Read only by appendComment, so it affects just the header line of reverse statements.
     */
    private boolean includeScn = true;
    private boolean includeTxnInfo = true;
    /**
     * When true, line breaks are inserted before VALUES, WHERE and SET, and between WHERE or SET
     * continuations where a formatter supports it.
     */
    private boolean multiline = true;
    private boolean terminateStatements = true;
    /**
     * Joined with the object number to form the default table name that the resolver may replace.
     */
    private String objectPrefix = "OBJ$";
    /**
     * Never null: the setter swaps null for the default instance, so formatters call it without
     * checks.
     */
    private DataDictionary typeResolver = DataDictionary.defaultInstance();

    /**
     * REVERSE swaps each change for its inverse: an insert becomes a DELETE, a delete becomes an
     * INSERT, an update gets old and new values swapped, and buildTransaction lists operations
     * last to first.
     */
    public static enum Direction {
        FORWARD,
        REVERSE
    }

    /**
     * POSITIONAL and GENERIC build a one-based default name that the resolver may replace;
     * PLACEHOLDER emits "?" and skips the resolver entirely.
     */
    public static enum ColumnNaming {
        POSITIONAL,
        GENERIC,
        PLACEHOLDER
    }

    /**
     * The codec is stored as given and shared by all statements this generator builds.
     */
    public SqlGenerator(ByteOrderCodec dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * Each setter returns this so calls chain; the new value affects only statements built
     * afterwards.
     */
    public SqlGenerator setDirection(Direction direction) {
        this.direction = direction;
        return this;
    }

    public SqlGenerator setColumnNaming(ColumnNaming columnNaming) {
        this.columnNaming = columnNaming;
        return this;
    }

    public SqlGenerator setUseRowid(boolean useRowid) {
        this.useRowid = useRowid;
        return this;
    }

    public SqlGenerator setIncludeScn(boolean includeScn) {
        this.includeScn = includeScn;
        return this;
    }

    public SqlGenerator setIncludeTxnInfo(boolean includeTxnInfo) {
        this.includeTxnInfo = includeTxnInfo;
        return this;
    }

    public SqlGenerator setMultiline(boolean multiline) {
        this.multiline = multiline;
        return this;
    }

    public SqlGenerator setTerminateStatements(boolean terminateStatements) {
        this.terminateStatements = terminateStatements;
        return this;
    }

    public SqlGenerator setObjectPrefix(String objectPrefix) {
        this.objectPrefix = objectPrefix;
        return this;
    }

    public SqlGenerator setTypeResolver(DataDictionary typeResolver) {
        // A null argument resets to the default resolver instead of storing null.
        this.typeResolver = typeResolver != null ? typeResolver : DataDictionary.defaultInstance();
        return this;
    }

    /**
     * In REVERSE the inserted row is undone by a DELETE located by the insert record and filtered
     * on the companion's column values.
     */
    public String buildInsert(RedoRecord insertRecord, RedoRecord companionRecord) {
        if (direction == Direction.REVERSE) {
            return formatDelete(insertRecord, companionRecord);
        }
        return formatInsert(insertRecord, companionRecord);
    }

    /**
     * In REVERSE the INSERT is built from the companion record alone, so companionRecord must be
     * non-null there; formatReverseInsert dereferences it directly.
     */
    public String buildDelete(RedoRecord deleteRecord, RedoRecord companionRecord) {
        if (direction == Direction.REVERSE) {
            return formatReverseInsert(companionRecord);
        }
        return formatDelete(deleteRecord, companionRecord);
    }

    /**
     * FORWARD emits one INSERT per row found in the multi-row record; REVERSE emits one ROWID-only
     * DELETE per row slot.
     */
    public String buildInsertRows(RedoRecord deleteRowsRecord, RedoRecord companionRecord) {
        if (direction == Direction.REVERSE) {
            return formatDeleteRows(deleteRowsRecord, companionRecord);
        }

        // Forward: one INSERT per extracted row
        int objectNumber = resolveObjectNumber(deleteRowsRecord, companionRecord);
        // Resolved once before the loop, so every row's INSERT shares the same table and type
        // lookups.
        int dataObjectNumber = resolveDataObjectNumber(deleteRowsRecord, companionRecord);
        String table = tableName(deleteRowsRecord, companionRecord, objectNumber, dataObjectNumber);

        // Each inner list is one row's columns as extracted from the record.
        List<List<ColumnExtractor.ColumnData>> rows = ColumnExtractor.extractRows(dictionary, deleteRowsRecord);
        StringBuilder sql = new StringBuilder();
        int insertCount = 0;
        for (List<ColumnExtractor.ColumnData> row : rows) {
            // Null or empty rows are skipped before the separator is written, so no blank line or
            // empty statement appears.
            if (row == null || row.isEmpty()) {
                continue;
            }
            // A newline separates statements only from the second INSERT onward.
            if (insertCount > 0) {
                sql.append("\n");
            }
            appendInsertHeader(sql, table, deleteRowsRecord, companionRecord,
                    objectNumber, dataObjectNumber, row);
            insertCount++;
        }
        // Returns null rather than an empty string when no row produced an INSERT.
        return insertCount > 0 ? sql.toString() : null;
    }

    public String buildDeleteRows(RedoRecord insertRowsRecord, RedoRecord companionRecord) {
        if (direction == Direction.REVERSE) {
            // In REVERSE this produces no SQL and returns null.
            return null;
        }
        return formatDeleteRows(insertRowsRecord, companionRecord);
    }

    /**
     * In REVERSE the companion supplies the SET values and the update record supplies the WHERE
     * values.
     */
    public String buildUpdate(RedoRecord updateRecord, RedoRecord companionRecord) {
        if (direction == Direction.REVERSE) {
            return formatReverseUpdate(updateRecord, companionRecord);
        }
        return formatUpdate(updateRecord, companionRecord);
    }

    /**
     * Builds a single-row INSERT whose column list and VALUES list share the same index, so names
     * and values stay aligned.
     */
    private String formatInsert(RedoRecord insertRecord, RedoRecord companionRecord) {
        StringBuilder sql = new StringBuilder();

        // Extract column info from companion record if available
        int objectNumber = companionRecord != null && companionRecord.objectNumber != 0 ? companionRecord.objectNumber
                : insertRecord.altObjectNumber != 0 && insertRecord.altObjectNumber != -1
                        ? insertRecord.altObjectNumber : insertRecord.objectNumber;
        // A non-zero companion value wins, then the record's alternate number unless it is 0 or
        // -1, then the record's own number. For example, with no companion, alt = -1 and
        // dataObjectNumber = 88 the result is 88.
        int dataObjectNumber = companionRecord != null && companionRecord.dataObjectNumber != 0
                ? companionRecord.dataObjectNumber
                : insertRecord.altDataObjectNumber != 0 && insertRecord.altDataObjectNumber != -1
                        ? insertRecord.altDataObjectNumber : insertRecord.dataObjectNumber;
        String table = tableName(insertRecord, companionRecord, objectNumber, dataObjectNumber);

        // The extraction order of these columns sets the order of both the column list and the
        // VALUES list.
        List<ColumnExtractor.ColumnData> columns = ColumnExtractor.extractRowColumns(dictionary, insertRecord);

        // Build: INSERT INTO table (col1, col2, ...) VALUES (val1, val2, ...)
        sql.append("INSERT INTO ").append(table);
        sql.append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columnName(insertRecord, companionRecord, objectNumber,
                    dataObjectNumber, columns.get(i).getColumnIndex()));
        }
        sql.append(")");
        // The newline goes before " VALUES", so that line starts with a space.
        if (multiline) {
            sql.append("\n");
        }
        sql.append(" VALUES (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            ColumnExtractor.ColumnData col = columns.get(i);
            // Looked up per column, because each column may have its own type and formatBoundValue
            // chooses a decoder from it.
            DataDictionary.ColumnMapping mapping = resolveColumnType(insertRecord, companionRecord,
                    objectNumber, dataObjectNumber, col.getColumnIndex());
            sql.append(formatBoundValue(col, mapping));
        }
        sql.append(")");

        appendTerminator(sql);

        return sql.toString();
    }

    /**
     * Starts with a "--" header line, then builds the INSERT from one record, which is passed to
     * the resolver in the companion position with a null primary.
     */
    private String formatReverseInsert(RedoRecord deleteRecord) {
        StringBuilder sql = new StringBuilder();
        appendComment(sql, deleteRecord, "INSERT (reverse of DELETE)");

        // Uses the record's own object numbers directly, without the alternate-number fallback
        // that the forward formatters apply.
        String table = tableName(null, deleteRecord, deleteRecord.objectNumber, deleteRecord.dataObjectNumber);
        List<ColumnExtractor.ColumnData> columns = ColumnExtractor.extractRowColumns(dictionary, deleteRecord);

        sql.append("INSERT INTO ").append(table);
        sql.append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columnName(null, deleteRecord, deleteRecord.objectNumber, deleteRecord.dataObjectNumber,
                    columns.get(i).getColumnIndex()));
        }
        sql.append(")");
        if (multiline) {
            sql.append("\n");
        }
        sql.append(" VALUES (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            ColumnExtractor.ColumnData col = columns.get(i);
            DataDictionary.ColumnMapping mapping = resolveColumnType(null, deleteRecord,
                    deleteRecord.objectNumber, deleteRecord.dataObjectNumber, col.getColumnIndex());
            sql.append(formatBoundValue(col, mapping));
        }
        sql.append(")");
        appendTerminator(sql);

        return sql.toString();
    }

    /**
     * Builds a DELETE whose location comes from deleteRecord and whose filter values come from the
     * companion record.
     */
    private String formatDelete(RedoRecord deleteRecord, RedoRecord companionRecord) {
        StringBuilder sql = new StringBuilder();

        // Extract column info from companion record if available
        int objectNumber = companionRecord != null && companionRecord.objectNumber != 0 ? companionRecord.objectNumber
                : deleteRecord.altObjectNumber != 0 && deleteRecord.altObjectNumber != -1
                        ? deleteRecord.altObjectNumber : deleteRecord.objectNumber;
        int dataObjectNumber = companionRecord != null && companionRecord.dataObjectNumber != 0
                ? companionRecord.dataObjectNumber
                : deleteRecord.altDataObjectNumber != 0 && deleteRecord.altDataObjectNumber != -1
                        ? deleteRecord.altDataObjectNumber : deleteRecord.dataObjectNumber;
        String table = tableName(deleteRecord, companionRecord, objectNumber, dataObjectNumber);

        // Build: DELETE FROM table WHERE col1 = val1 AND ... AND ROWID = '...'
        sql.append("DELETE FROM ").append(table);
        if (multiline) {
            sql.append("\n");
        }
        sql.append(" WHERE ");

        // Try to get the companion's column values for the WHERE clause
        List<ColumnExtractor.ColumnData> columns = null;
        // Without a companion there are no column values, and the statement falls through to a
        // ROWID-only filter.
        if (companionRecord != null) {
            // Try the row data first
            if (companionRecord.rowDataOffset > 0 && companionRecord.rowDataLength > 0) {
                columns = ColumnExtractor.extractRowColumns(dictionary, companionRecord);
            }
            // Then check vector data
            if ((columns == null || columns.isEmpty())
                    && companionRecord.vectorCount > 0 && companionRecord.vectorLength > 0) {
                columns = ColumnExtractor.extractVectorColumns(dictionary, companionRecord);
            }
        }

        // Build WHERE clause from available column values
        if (columns != null && !columns.isEmpty()) {
            boolean first = true;
            for (ColumnExtractor.ColumnData col : columns) {
                // A column with no bytes and no null flag has nothing to compare, so it is dropped
                // without writing a separator.
                if (col.getData() == null && !col.isNull()) {
                    continue;
                }
                if (!first) {
                    sql.append(" AND ");
                    if (multiline) {
                        // With multiline set, each AND continuation moves to a new line indented
                        // seven spaces.
                        sql.append("\n       ");
                    }
                }
                first = false;
                appendPredicate(sql, deleteRecord, companionRecord, objectNumber,
                        dataObjectNumber, col);
            }
            // If every column was skipped, first stays true and ROWID becomes the only filter even
            // when useRowid is false, so the WHERE clause is never left empty.
            if (useRowid && !first) {
                sql.append(" AND ROWID = '").append(formatRowid(deleteRecord)).append("'");
            } else if (first) {
                // No columns found, fall back to ROWID only
                sql.append("ROWID = '").append(formatRowid(deleteRecord)).append("'");
            }
        } else {
            // No column values available, use ROWID only
            sql.append("ROWID = '").append(formatRowid(deleteRecord)).append("'");
        }

        appendTerminator(sql);

        return sql.toString();
    }

    /**
     * Builds an UPDATE whose SET values come from the update record's changed columns and whose
     * WHERE values come from the companion.
     */
    private String formatUpdate(RedoRecord updateRecord, RedoRecord companionRecord) {
        StringBuilder sql = new StringBuilder();

        // Extract column info
        int objectNumber = companionRecord != null && companionRecord.objectNumber != 0 ? companionRecord.objectNumber
                : updateRecord.altObjectNumber != 0 && updateRecord.altObjectNumber != -1
                        ? updateRecord.altObjectNumber : updateRecord.objectNumber;
        int dataObjectNumber = companionRecord != null && companionRecord.dataObjectNumber != 0
                ? companionRecord.dataObjectNumber
                : updateRecord.altDataObjectNumber != 0 && updateRecord.altDataObjectNumber != -1
                        ? updateRecord.altDataObjectNumber : updateRecord.dataObjectNumber;
        String table = tableName(updateRecord, companionRecord, objectNumber, dataObjectNumber);
        // Holds the columns this change writes; each becomes one "name = value" pair.
        List<ColumnExtractor.ColumnData> setColumns = ColumnExtractor.extractUpdateColumns(dictionary, updateRecord);
        List<ColumnExtractor.ColumnData> whereColumns = null;
        if (companionRecord != null) {
            // The companion's sources are tried in order: vector columns, then update columns,
            // then row columns; the first non-empty result wins. Vector data is tried here on
            // count alone, with no length check.
            if (companionRecord.vectorCount > 0) {
                whereColumns = ColumnExtractor.extractVectorColumns(dictionary, companionRecord);
            }
            if (whereColumns == null || whereColumns.isEmpty()) {
                whereColumns = ColumnExtractor.extractUpdateColumns(dictionary, companionRecord);
            }
            if (whereColumns == null || whereColumns.isEmpty()) {
                whereColumns = ColumnExtractor.extractRowColumns(dictionary, companionRecord);
            }
        }

        sql.append("UPDATE ").append(table);
        if (multiline) {
            sql.append("\n");
        }
        sql.append(" SET ");
        // An empty change list leaves a SQL comment after SET in place of any assignment.
        if (!setColumns.isEmpty()) {
            for (int i = 0; i < setColumns.size(); i++) {
                if (i > 0) {
                    sql.append(",");
                    if (multiline) {
                        sql.append("\n     ");
                    } else {
                        sql.append(" ");
                    }
                }
                ColumnExtractor.ColumnData col = setColumns.get(i);
                sql.append(columnName(updateRecord, companionRecord, objectNumber,
                        dataObjectNumber, col.getColumnIndex())).append(" = ");
                DataDictionary.ColumnMapping mapping = resolveColumnType(updateRecord, companionRecord,
                        objectNumber, dataObjectNumber, col.getColumnIndex());
                sql.append(formatBoundValue(col, mapping));
            }
        } else {
            sql.append("/* no column changes detected */");
        }

        if (multiline) {
            sql.append("\n");
        }
        sql.append(" WHERE ");

        if (whereColumns != null && !whereColumns.isEmpty()) {
            boolean first = true;
            for (ColumnExtractor.ColumnData col : whereColumns) {
                // Same filter as the DELETE path: columns with neither bytes nor a null flag are
                // skipped.
                if (!isBindable(col)) {
                    continue;
                }
                if (!first) {
                    sql.append(" AND ");
                    if (multiline) {
                        sql.append("\n       ");
                    }
                }
                first = false;
                appendPredicate(sql, updateRecord, companionRecord, objectNumber,
                        dataObjectNumber, col);
            }

            // With useRowid set, ROWID is appended even when no predicate was written, and AND is
            // added only after a predicate. With useRowid off and nothing bound, the text "1=1"
            // keeps the WHERE clause complete.
            if (useRowid) {
                if (!first) {
                    sql.append(" AND ");
                }
                sql.append("ROWID = '").append(formatRowid(updateRecord)).append("'");
            } else if (first) {
                sql.append("/* old column values not available */ 1=1");
            }
        } else {
            if (useRowid) {
                sql.append("ROWID = '").append(formatRowid(updateRecord)).append("'");
            } else {
                // With neither columns nor ROWID, only the record's slot appears, inside a
                // comment.
                sql.append("/* slot=").append(updateRecord.slot).append(" */");
                sql.append(" 1=1");
            }
        }

        appendTerminator(sql);

        return sql.toString();
    }

    /**
     * Reverse of an update: the companion's update columns become the SET values and the update
     * record's own columns become the WHERE filter.
     */
    private String formatReverseUpdate(RedoRecord updateRecord, RedoRecord companionRecord) {
        StringBuilder sql = new StringBuilder();
        appendComment(sql, updateRecord, "UPDATE (reverse)");

        // Unlike the forward path, only a strictly positive companion number is taken, with no
        // alternate-number fallback; zero or negative falls back to the update record.
        int objectNumber = companionRecord != null && companionRecord.objectNumber > 0 ? companionRecord.objectNumber
                : updateRecord.objectNumber;
        int dataObjectNumber = companionRecord != null && companionRecord.dataObjectNumber > 0
                ? companionRecord.dataObjectNumber
                : updateRecord.dataObjectNumber;
        String table = tableName(updateRecord, companionRecord, objectNumber, dataObjectNumber);
        List<ColumnExtractor.ColumnData> newValues = null;
        if (companionRecord != null) {
            newValues = ColumnExtractor.extractUpdateColumns(dictionary, companionRecord);
        }
        // These are the values the forward change wrote, so here they locate the row to restore.
        List<ColumnExtractor.ColumnData> oldValues = ColumnExtractor.extractUpdateColumns(dictionary, updateRecord);

        sql.append("UPDATE ").append(table);
        if (multiline) {
            sql.append("\n");
        }
        sql.append(" SET ");
        if (newValues != null && !newValues.isEmpty()) {
            for (int i = 0; i < newValues.size(); i++) {
                if (i > 0) {
                    sql.append(",");
                    if (multiline) {
                        sql.append("\n     ");
                    } else {
                        sql.append(" ");
                    }
                }
                ColumnExtractor.ColumnData col = newValues.get(i);
                sql.append(columnName(updateRecord, companionRecord, objectNumber,
                        dataObjectNumber, col.getColumnIndex())).append(" = ");
                DataDictionary.ColumnMapping mapping = resolveColumnType(updateRecord, companionRecord,
                        objectNumber, dataObjectNumber, col.getColumnIndex());
                sql.append(formatBoundValue(col, mapping));
            }
        } else {
            sql.append("/* old values not available */");
        }

        if (multiline) {
            sql.append("\n");
        }
        sql.append(" WHERE ");
        if (!oldValues.isEmpty()) {
            boolean first = true;
            for (int i = 0; i < oldValues.size(); i++) {
                ColumnExtractor.ColumnData col = oldValues.get(i);
                if (!isBindable(col)) {
                    continue;
                }
                if (!first) {
                    // AND continuations here stay on one line even when multiline is set.
                    sql.append(" AND ");
                }
                first = false;
                appendPredicate(sql, updateRecord, companionRecord, objectNumber,
                        dataObjectNumber, col);
            }
            // Same ROWID and "1=1" rules as formatUpdate, applied to the update record's location.
            if (useRowid) {
                if (!first) {
                    sql.append(" AND ");
                }
                sql.append("ROWID = '").append(formatRowid(updateRecord)).append("'");
            } else if (first) {
                sql.append("/* new column values not available */ 1=1");
            }
        } else if (useRowid) {
            sql.append("ROWID = '").append(formatRowid(updateRecord)).append("'");
        } else {
            sql.append("/* new column values not available */ 1=1");
        }

        appendTerminator(sql);

        return sql.toString();
    }

    /**
     * Emits one ROWID-only DELETE per row slot of a multi-row record. Every statement shares the
     * record's data object number, file and block, and only the slot differs. Returns null when
     * the count is not positive or every slot is negative.
     */
    private String formatDeleteRows(RedoRecord rowsRecord, RedoRecord companionRecord) {
        int count = countOperations(rowsRecord);
        if (count <= 0) {
            return null;
        }

        int objectNumber = resolveObjectNumber(rowsRecord, companionRecord);
        int dataObjectNumber = resolveDataObjectNumber(rowsRecord, companionRecord);
        String table = tableName(rowsRecord, companionRecord, objectNumber, dataObjectNumber);

        StringBuilder sql = new StringBuilder();
        int deleteCount = 0;
        for (int i = 0; i < count; i++) {
            // A negative slot means no row at that index, and it is skipped before the separator
            // is written.
            int slot = getOperationRow(rowsRecord, i);
            if (slot < 0) {
                continue;
            }
            if (deleteCount > 0) {
                sql.append("\n");
            }
            sql.append("DELETE FROM ").append(table);
            if (multiline) {
                sql.append("\n");
            }
            sql.append(" WHERE ROWID = '")
                    .append(formatRowidParts(rowsRecord, dataObjectNumber, slot))
                    .append("'");
            appendTerminator(sql);
            deleteCount++;
        }
        return deleteCount > 0 ? sql.toString() : null;
    }

    /**
     * Writes one "--" line ending in a newline, so the statement that follows starts on its own
     * line. The object number comes from the record alone, with its alternate-number fallback.
     */
    private void appendComment(StringBuilder sql, RedoRecord record, String label) {
        sql.append("-- ").append(label);
        sql.append(" obj=").append(resolveObjectNumber(record, null));
        if (includeScn) {
            sql.append(" scn=").append(record.scn);
        }
        sql.append(" slot=").append(record.slot);
        sql.append("\n");
    }

    private String tableName(RedoRecord primary, RedoRecord companion, int objectNumber, int dataObjectNumber) {
        // The resolver looks at the companion first, then the primary; the default name is prefix
        // plus number, so "OBJ$" and 5120 give "OBJ$5120".
        return typeResolver.resolveTableName(companion, primary, objectPrefix + objectNumber);
    }

    /**
     * Column index 0 becomes "COL_1" under POSITIONAL or "C1" under GENERIC, and the resolver may
     * replace that default with a real name.
     */
    private String columnName(RedoRecord primary, RedoRecord companion,
            int objectNumber, int dataObjectNumber, int columnNo) {
        String name;
        switch (columnNaming) {
            case POSITIONAL:
                name = "COL_" + (columnNo + 1);
                break;
            case GENERIC:
                name = "C" + (columnNo + 1);
                break;
            case PLACEHOLDER:
                name = "?";
                break;
            default:
                name = "COL_" + (columnNo + 1);
                break;
        }
        // Placeholders bypass the resolver, so every column name in the output is "?".
        if (columnNaming == ColumnNaming.PLACEHOLDER) {
            return name;
        }
        return typeResolver.resolveColumnName(companion, primary, columnNo, name);
    }

    /**
     * A lookup based on the records comes first, then a lookup by object numbers and column index.
     * A null result makes formatBoundValue guess the type from the bytes.
     */
    private DataDictionary.ColumnMapping resolveColumnType(RedoRecord primary, RedoRecord companion,
            int objectNumber, int dataObjectNumber, int columnNo) {
        DataDictionary.ColumnMapping mapping = typeResolver.findColumnMapping(companion, primary, columnNo);
        if (mapping != null) {
            return mapping;
        }
        return typeResolver.lookupColumnMapping(objectNumber, dataObjectNumber, columnNo);
    }

    /**
     * Same precedence as the inline resolution in the formatters. For example, companion 0,
     * primary alt 0 and primary objectNumber 77 give 77; the companion's alternate number is never
     * consulted.
     */
    private int resolveObjectNumber(RedoRecord primary, RedoRecord companion) {
        return companion != null && companion.objectNumber != 0 ? companion.objectNumber
                : primary.altObjectNumber != 0 && primary.altObjectNumber != -1
                        ? primary.altObjectNumber : primary.objectNumber;
    }

    private int resolveDataObjectNumber(RedoRecord primary, RedoRecord companion) {
        return companion != null && companion.dataObjectNumber != 0 ? companion.dataObjectNumber
                : primary.altDataObjectNumber != 0 && primary.altDataObjectNumber != -1
                        ? primary.altDataObjectNumber : primary.dataObjectNumber;
    }

    /**
     * Writes a complete INSERT including the terminator, with the same layout as formatInsert but
     * for a row already extracted by the caller.
     */
    private void appendInsertHeader(StringBuilder sql, String table, RedoRecord primary,
            RedoRecord companion, int objectNumber, int dataObjectNumber,
            List<ColumnExtractor.ColumnData> columns) {
        sql.append("INSERT INTO ").append(table);
        sql.append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columnName(primary, companion, objectNumber,
                    dataObjectNumber, columns.get(i).getColumnIndex()));
        }
        sql.append(")");
        if (multiline) {
            sql.append("\n");
        }
        sql.append(" VALUES (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            ColumnExtractor.ColumnData col = columns.get(i);
            DataDictionary.ColumnMapping mapping = resolveColumnType(primary, companion,
                    objectNumber, dataObjectNumber, col.getColumnIndex());
            sql.append(formatBoundValue(col, mapping));
        }
        sql.append(")");
        appendTerminator(sql);
    }

    private int countOperations(RedoRecord record) {
        // Only these two opcodes carry a row count; any other record counts as zero rows, so
        // formatDeleteRows returns null for it.
        if (record.opCode == 2827) {
            return CommitHandler.countRows(record);
        }
        if (record.opCode == 2828) {
            return CursorHandler.countRows(record);
        }
        return 0;
    }

    private int getOperationRow(RedoRecord record, int opIndex) {
        if (record.opCode == 2827) {
            return CommitHandler.getRowSlot(dictionary, record, opIndex);
        }
        if (record.opCode == 2828) {
            return CursorHandler.getRowSlot(dictionary, record, opIndex);
        }
        // -1 for any other opcode, which formatDeleteRows treats as "skip".
        return -1;
    }

    private void appendTerminator(StringBuilder sql) {
        if (terminateStatements) {
            sql.append(";");
        }
    }

    /**
     * A column can appear in a WHERE clause only if it is flagged null or carries bytes.
     */
    private boolean isBindable(ColumnExtractor.ColumnData col) {
        return col != null && (col.isNull() || col.getData() != null);
    }

    private void appendPredicate(StringBuilder sql, RedoRecord primary, RedoRecord companion,
            int objectNumber, int dataObjectNumber, ColumnExtractor.ColumnData col) {
        sql.append(columnName(primary, companion, objectNumber, dataObjectNumber, col.getColumnIndex()));
        String value = formatBoundValue(col,
                resolveColumnType(primary, companion, objectNumber, dataObjectNumber, col.getColumnIndex()));
        // SQL comparison with "= NULL" never matches, so a null value, whether flagged or empty
        // bytes, becomes "IS NULL".
        if ("NULL".equals(value)) {
            sql.append(" IS NULL");
        } else {
            sql.append(" = ").append(value);
        }
    }

    /**
     * Formats without a type mapping, so only the byte heuristics decide the rendering.
     */
    private String formatValue(ColumnExtractor.ColumnData col) {
        return formatBoundValue(col, null);
    }

    /**
     * Order of decisions: the null flag, then empty bytes, then typed decoding from the mapping,
     * then three guesses from the bytes alone (number, printable text, hex). A typed decode
     * returning null falls through to the guesses.
     */
    private String formatBoundValue(ColumnExtractor.ColumnData col,
            DataDictionary.ColumnMapping mapping) {
        if (col.isNull()) {
            return "NULL";
        }

        byte[] data = col.getData();
        if (data == null || data.length == 0) {
            return "NULL";
        }

        if (mapping != null) {
            String typed = formatTypedBytes(data, mapping);
            if (typed != null) {
                return typed;
            }
        }

        // Check if data looks like a number (Oracle NUMBER format)
        if (isNumericBytes(data)) {
            String num = ColumnExtractor.formatNumber(data);
            // Rejects formatter results that start with "0x" or fail the plausibility check,
            // letting text or hex handle them.
            if (num != null && !num.startsWith("0x") && isPlainNumber(num)) {
                return num;
            }
        }

        // Check if printable text
        if (isPrintableText(data)) {
            // new String(byte[]) decodes with the platform default charset.
            String text = new String(data);
            // Escape single quotes
            return "'" + escapeQuotes(text) + "'";
        }

        // Fall back to hex
        return "HEXTORAW('" + bytesToHex(data) + "')";
    }

    /**
     * The mapping's dataType code picks a decoder, and charsetForm 2 selects the
     * national-character decoder. Unknown codes, null decodes and any exception all return null so
     * the caller can fall back.
     */
    private String formatTypedBytes(byte[] data, DataDictionary.ColumnMapping mapping) {
        try {
            switch (mapping.dataType) {
                case 1: // VARCHAR2
                case 9: // VARCHAR
                case 96: { // CHAR
                    String s = mapping.charsetForm == 2 ? ValueDecoder.decodeNChar(data)
                            : ValueDecoder.decodeChar(data);
                    return s != null ? "'" + escapeQuotes(s) + "'" : null;
                }
                case 2: { // NUMBER
                    String num = ValueDecoder.decodeNumber(data);
                    // Numbers are returned unquoted.
                    return num != null ? num : null;
                }
                case 12: { // DATE
                    String date = ValueDecoder.decodeDate(data);
                    // The decoded text is wrapped with an explicit format mask so TO_DATE parses
                    // it in that layout.
                    return date != null
                            ? "TO_DATE('" + escapeQuotes(date) + "', 'DD-MON-YYYY HH24:MI:SS AD')"
                            : null;
                }
                case 180: { // TIMESTAMP
                    String ts = ValueDecoder.decodeTimestamp(data);
                    return ts != null ? "TO_TIMESTAMP('" + escapeQuotes(ts) + "')" : null;
                }
                case 181: { // TIMESTAMP WITH TIME ZONE
                    String ts = ValueDecoder.decodeTimestampTz(data);
                    return ts != null ? "TO_TIMESTAMP_TZ('" + escapeQuotes(ts) + "')" : null;
                }
                case 231: { // TIMESTAMP WITH LOCAL TIME ZONE
                    String ts = ValueDecoder.decodeTimestampLtz(data);
                    return ts != null ? "TO_TIMESTAMP('" + escapeQuotes(ts) + "')" : null;
                }
                case 23: // RAW
                case 24: // LONG RAW
                case 112: // CLOB
                case 113: { // BLOB
                    // Binary and LOB types are always rendered as hex, whatever their bytes look
                    // like.
                    return "HEXTORAW('" + bytesToHex(data) + "')";
                }
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rejects strings with more than 40 digits once sign and point are removed. Also rejects
     * integers longer than 10 characters whose trailing zeros exceed 80% of the length. For
     * example, "1000000000000" (13 chars, 12 zeros > 10.4) fails, while "12345678900" (11 chars, 2
     * zeros) passes.
     */
    private boolean isPlainNumber(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        // Only a leading minus sign is removed before counting.
        String unsigned = s.startsWith("-") ? s.substring(1) : s;
        int digitCount = unsigned.replace(".", "").length();
        if (digitCount > 40) {
            return false;
        }
        if (!unsigned.contains(".") && unsigned.length() > 10) {
            int trailingZeros = 0;
            for (int i = unsigned.length() - 1; i >= 0; i--) {
                if (unsigned.charAt(i) == '0') {
                    trailingZeros++;
                } else {
                    break;
                }
            }
            if (trailingZeros > unsigned.length() * 0.8) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts 1 to 22 bytes. A lone 0x80 passes, as does a first byte of 0x81 to 0xFE. Otherwise
     * it needs at least two bytes, a first byte of 0x01 to 0x7F and a last byte of 0x66. A first
     * byte of 0x00 or 0xFF, or 0x80 followed by more bytes, fails.
     */
    private boolean isNumericBytes(byte[] data) {
        if (data == null || data.length == 0 || data.length > 22) {
            return false;
        }
        int first = data[0] & 0xFF;
        // Oracle NUMBER: first byte must be a valid sign/exponent byte
        // Zero value is commonly encoded as 0x80
        if (data.length == 1 && first == 0x80) {
            return true;
        }
        if (first > 0x80) {
            // Positive number: first byte 0x81-0xFE
            return first >= 0x81 && first <= 0xFE;
        } else {
            // Negative number: first byte 0x01-0x7F, last byte 0x66
            return data.length >= 2 && (data[data.length - 1] & 0xFF) == 0x66
                    && first >= 0x01 && first <= 0x7F;
        }
    }

    /**
     * Uses the resolved data object number (a data change carries it only through its 5.1 undo)
     * and the record's slot.
     */
    private String formatRowid(RedoRecord record) {
        // The companion is passed as null, so only this record's alternate or own data object
        // number is used, even where the caller resolved names through a companion.
        return formatRowidParts(record, resolveDataObjectNumber(record, null), record.slot);
    }

    /**
     * Builds the ROWID text as dataObjectNumber.file.block.slot. Only the low 22 bits of
     * bdba are kept, so 0x01400123 becomes block 0x123 (291); with data object 74512, file
     * 4 and slot 7 the result is "74512.4.291.7".
     */
    private String formatRowidParts(RedoRecord record, int dataObjectNumber, int slot) {
        // Only bdba is masked; afn, the data object number and the slot are printed as given.
        return String.format("%d.%d.%d.%d",
                dataObjectNumber,
                record.afn,
                record.bdba & 0x3FFFFF,
                slot);
    }

    /**
     * Inputs over 4000 bytes are always rejected. Tab, LF, CR and ASCII 0x20 to 0x7E count as
     * printable, and bytes of 0x80 and above are negative in Java, so they never count. Strictly
     * more than 80% is needed: 10 bytes with 8 printable fail, with 9 they pass.
     */
    private boolean isPrintableText(byte[] data) {
        if (data.length > 4000) {
            return false;
        }
        int printable = 0;
        for (byte b : data) {
            if ((b >= 0x20 && b < 0x7F) || b == 0x09 || b == 0x0A || b == 0x0D) {
                printable++;
            }
        }
        return printable > data.length * 0.8;
    }

    private String escapeQuotes(String s) {
        return s.replace("'", "''");
    }

    private String bytesToHex(byte[] bytes) {
        return ByteUtils.toHex(bytes);
    }

    /**
     * Writes a comment header with xid, state and insert/update/delete counts, then one comment
     * line per operation, then COMMIT or a rollback note depending on state. Any other state gets
     * no closing line.
     */
    public String buildTransaction(Transaction txn) {
        StringBuilder sql = new StringBuilder();

        // Header comment
        sql.append("-- Transaction: ").append(txn.getXid()).append("\n");
        sql.append("-- State: ").append(txn.getState()).append("\n");
        sql.append("-- Operations: ").append(txn.getOperations().size()).append("\n");
        sql.append("-- (I:").append(txn.countInserts());
        sql.append(" U:").append(txn.getUpdateCount());
        sql.append(" D:").append(txn.countDeletes()).append(")\n");
        sql.append("\n");

        if (direction == Direction.REVERSE) {
            sql.append("-- REVERSE DML (for rollback)\n\n");
        }

        // Output operations
        List<Transaction.Operation> operations = txn.getOperations();
        if (direction == Direction.REVERSE) {
            // Reverse order for rollback
            for (int i = operations.size() - 1; i >= 0; i--) {
                sql.append(formatOperation(operations.get(i)));
                sql.append("\n\n");
            }
        } else {
            for (Transaction.Operation op : operations) {
                sql.append(formatOperation(op));
                sql.append("\n\n");
            }
        }

        // COMMIT follows the terminator setting like any other statement.
        if (txn.getState() == Transaction.TransactionState.COMMITTED) {
            sql.append("COMMIT");
            appendTerminator(sql);
            sql.append("\n");
        } else if (txn.getState() == Transaction.TransactionState.ROLLED_BACK) {
            sql.append("-- (Transaction was rolled back)\n");
        }

        return sql.toString();
    }

    /**
     * Produces only a "--" comment line, not executable SQL, and always shows the scn and the
     * "OBJ$" label, whatever includeScn and objectPrefix are set to.
     */
    private String formatOperation(Transaction.Operation op) {
        StringBuilder sql = new StringBuilder();
        sql.append("-- ").append(op.getType());
        sql.append(" on OBJ$").append(op.getObjectId());
        sql.append(" slot=").append(op.getSlot());
        sql.append(" scn=").append(op.getScn());
        return sql.toString();
    }
}
