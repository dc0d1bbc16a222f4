package solsara;

import java.util.Collections;
import java.util.List;

/**
 * One table of an export dump: owner, name, dump format, columns in row-value order, and the byte
 * range of its row data in the dump file.
 */
public final class RebuildStep {
    private final String schemaName;
    private final String tableName;
    private final DumpMode format;
    private final List<ColumnInfo2> columns;
    private final long dataStart;
    private final long dataEnd;
    private final boolean skipped;

    public RebuildStep(String schemaName, String tableName, DumpMode format, List<ColumnInfo2> columns,
                       long dataStart, long dataEnd, boolean skipped) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.format = format;
        this.columns = Collections.unmodifiableList(columns);
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.skipped = skipped;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * For example "HR.EMP", or just "EMP" without a schema.
     */
    public String getDisplayName() {
        return schemaName == null || schemaName.isBlank() ? tableName : schemaName + "." + tableName;
    }

    public DumpMode getFormat() {
        return format;
    }

    public List<ColumnInfo2> getColumns() {
        return columns;
    }

    /** Offset of the first row's bytes. */
    public long getDataStart() {
        return dataStart;
    }

    /** Offset just past the last row's bytes. */
    public long getDataEnd() {
        return dataEnd;
    }

    public boolean isSkipped() {
        return skipped;
    }
}
