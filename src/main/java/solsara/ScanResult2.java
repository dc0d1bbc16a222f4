/*
 * Collects the figures of an extent-mode table scan. The scanner sets the scan-wide counters and
 * timing through setters and appends one ScanBatch per table with addBatch. The totals are stored
 * as given and never summed from the batches, so the caller must keep them consistent. Each
 * ScanBatch gathers its columns, has finish called on them, and then renders an UNLOAD TABLE
 * statement from its storage coordinates and column types.
 */
package solsara;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of an extent-mode table scan (ExtentScanner): counts over all segments and one batch
 * per analysed table.
 */
public class ScanResult2 {

    private boolean complete;
    private int totalSegments;
    /**
     * Batches stay in the order they were added, and nothing here removes them.
     */
    private final List<ScanBatch> batches = new ArrayList<>();
    private long totalBlocks;
    private long totalRows;
    private int successCount;
    private int failedCount;
    private int skippedCount;
    private String error;
    private long elapsedMs;

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setTotalSegments(int totalSegments) {
        this.totalSegments = totalSegments;
    }

    public int getTotalSegments() {
        return totalSegments;
    }

    public void addBatch(ScanBatch batch) {
        batches.add(batch);
    }

    public long getTotalBlocks() {
        return totalBlocks;
    }

    public void setTotalBlocks(long totalBlocks) {
        this.totalBlocks = totalBlocks;
    }

    public long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(long totalRows) {
        this.totalRows = totalRows;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public void setSkippedCount(int skippedCount) {
        this.skippedCount = skippedCount;
    }

    public void setError(String error) {
        this.error = error;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }

    public void setElapsedMs(long elapsedMs) {
        this.elapsedMs = elapsedMs;
    }

    /** Blocks per second over the whole scan; 0 when no time was measured. */
    public double getBlocksPerSecond() {
        // Multiplying by 1000.0 forces floating-point division, so 5000 blocks in 2000 ms yields
        // 2500.0 rather than a truncated integer.
        return elapsedMs > 0 ? totalBlocks * 1000.0 / elapsedMs : 0;
    }

    /**
     * One table of a segment: batch index = table number in a cluster block. A batch with an
     * error is failed; an index segment gives a skipped batch.
     */
    public static class ScanBatch {
        /**
         * Several setters store under other names: setSequence fills id, setBatchIndex fills
         * tabNo, setBlocksScanned fills blockCount, and setHeaderSlots fills the value that
         * getBatchCount returns.
         */
        private long id;
        private long dataObjectId;
        private long tablespace;
        private long rfile;
        private long block;
        private int tabNo;
        private int rowCount;
        private long blockCount;
        private int batchCount;
        /**
         * Failure is read only from this field being non-null, so setting it back to null clears
         * the failed state; skipped is a separate flag, and a batch may be both.
         */
        private String error;
        private boolean skipped;
        /**
         * Decides whether getSummaryText adds a TABNO clause.
         */
        private boolean chained;
        private long elapsedMs;
        /**
         * Column i of this list becomes COL(i+1) in the summary; getColumns hands out this live
         * list, so columns added through it appear there too.
         */
        private final List<ColumnInfo> columns = new ArrayList<>();

        public void setSequence(long sequence) {
            this.id = sequence;
        }

        public long getId() {
            return id;
        }

        public void setDataObjId(long dataObjId) {
            this.dataObjectId = dataObjId;
        }

        public long getDataObjectId() {
            return dataObjectId;
        }

        public void setTablespaceNo(long tablespaceNo) {
            this.tablespace = tablespaceNo;
        }

        public long getTablespace() {
            return tablespace;
        }

        public void setRFile(long rFile) {
            this.rfile = rFile;
        }

        public long getRfile() {
            return rfile;
        }

        public void setBlockNo(long blockNo) {
            this.block = blockNo;
        }

        public long getBlock() {
            return block;
        }

        public void setBatchIndex(int batchIndex) {
            this.tabNo = batchIndex;
        }

        public int getTabNo() {
            return tabNo;
        }

        public void setRowCount(int rowCount) {
            this.rowCount = rowCount;
        }

        public int getRowCount() {
            return rowCount;
        }

        public void setBlocksScanned(long blocksScanned) {
            this.blockCount = blocksScanned;
        }

        public long getBlockCount() {
            return blockCount;
        }

        public void setHeaderSlots(int headerSlots) {
            this.batchCount = headerSlots;
        }

        public int getBatchCount() {
            return batchCount;
        }

        public void setError(String error) {
            this.error = error;
        }

        public boolean isFailed() {
            return error != null;
        }

        public void setSkipped(boolean skipped) {
            this.skipped = skipped;
        }

        public boolean isSkipped() {
            return skipped;
        }

        public void setChained(boolean chained) {
            this.chained = chained;
        }

        public void setElapsedMs(long elapsedMs) {
            this.elapsedMs = elapsedMs;
        }

        public void addColumn(ColumnInfo column) {
            columns.add(column);
        }

        public List<ColumnInfo> getColumns() {
            return columns;
        }

        /** Closes the statistics of every column; call before reading types. */
        public void finish() {
            // With no columns this does nothing.
            for (ColumnInfo column : columns) {
                column.finish();
            }
        }

        /**
         * The UNLOAD TABLE statement for this table, for example "UNLOAD TABLE OBJNO77 ( COL1
         * NUMBER ) STORAGE ( SEGOBJNO 77 TABLESPACE 4 FILE 5 BLOCK 130 );", with TABNO before
         * SEGOBJNO when the segment is a cluster.
         */
        public String getSummaryText() {
            StringBuilder sb = new StringBuilder();
            sb.append("UNLOAD TABLE OBJNO").append(dataObjectId).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                // The comma goes before every column but the first, so two columns give " COL1 t1,
                // COL2 t2" and no columns give "( )".
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(" COL").append(i + 1).append(' ');
                // Each type name comes from ColumnInfo.getTypeName for the column's type, so
                // finish should have run first, as its comment requires.
                sb.append(ColumnInfo.getTypeName(columns.get(i).getColumnType()));
            }
            sb.append(" ) STORAGE ( ");
            // TABNO carries the value from setBatchIndex and appears before SEGOBJNO only for
            // chained batches.
            if (chained) {
                sb.append("TABNO ").append(tabNo).append(' ');
            }
            // SEGOBJNO repeats the data object id that also names the table as OBJNO followed by
            // that id.
            sb.append("SEGOBJNO ").append(dataObjectId);
            sb.append(" TABLESPACE ").append(tablespace);
            sb.append(" FILE ").append(rfile);
            sb.append(" BLOCK ").append(block);
            sb.append(" );");
            return sb.toString();
        }
    }
}
