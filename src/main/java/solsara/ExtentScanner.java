/*
 * Scans table segments listed in an SQLite extent table and samples column values out of their raw
 * data blocks. scan loads the extent rows, groups them by data object id, and opens a block reader
 * and an analysis writer. It then runs scanSegment on each group, which makes one or more passes
 * through scanBatch. scanBatch filters blocks by type and hands each page to parsePage, which
 * walks one slot's row offsets and calls parseRows to split each row into length-prefixed column
 * values. The reader, writer, page buffer, result and sequence counter are instance state shared
 * by these calls.
 */
package solsara;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于extent信息的表扫描器
 */
public class ExtentScanner implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ExtentScanner.class);

    /**
     * Bit masks for the row flag byte, each named by its value; detectRowType tests combinations
     * of them.
     */
    private static final int ROW_FLAG_16 = 0x10;
    private static final int ROW_FLAG_128 = 0x80;
    private static final int ROW_FLAG_64 = 0x40;
    private static final int ROW_FLAG_32 = 0x20;
    private static final int ROW_FLAG_8 = 0x08;
    private static final int ROW_FLAG_4 = 0x04;
    private static final int ROW_FLAG_1 = 0x01;
    private static final int ROW_FLAG_2 = 0x02;

    /**
     * One extent row: a run of blockCount consecutive blocks starting at blockNo, in the file
     * picked by tablespace number and relative file number.
     */
    private static class Extent {
        long dataObjId;
        long tablespaceNo;
        long rFile;
        long blockNo;
        long blockCount;
    }

    /**
     * Extents of one data object id, kept in query order (blockNO, then rFile).
     */
    private static class ExtentGroup {
        long dataObjId;
        List<Extent> extents = new ArrayList<>();
    }

    private final List<FileSettings> dataFiles;
    private final String workDir;
    private final String dbName;
    private final String reportName;
    /**
     * Passed to the block reader and also used by parsePage to pick the page byte order and the
     * byte that holds the table id length.
     */
    private boolean bigEndian = false;
    /**
     * When false, parseRows drops any row whose flag byte has 0x10 set, before its type is
     * checked.
     */
    private boolean includeFlagged = false;
    /**
     * Row cap for one batch, enforced between extents and blocks in scanBatch and between rows in
     * parsePage.
     */
    private int maxRows = 100;
    /**
     * Caps the number of extents taken from each segment, not the number of blocks.
     */
    private int maxPages = 10;
    private AnalysisListener listener;
    private ExtentBlockReader reader;
    private AnalysisWriter writer;
    /**
     * Replaced by every scan; closeReaders also writes to it when the writer fails to close.
     */
    private ScanResult2 result;
    /**
     * Incremented for every batch, including the error batch for an unopenable file, and never
     * reset, so numbers keep rising across scans on the same instance.
     */
    private long sequence = 0;
    /**
     * Reused for every page and only reallocated when a larger block size is needed.
     */
    private ByteBuffer pageBuffer;

    public ExtentScanner(List<FileSettings> dataFiles, String workDir, String dbName, String reportName) {
        this.dataFiles = dataFiles;
        this.workDir = workDir;
        this.dbName = dbName;
        this.reportName = reportName;
    }

    public ExtentScanner setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
        return this;
    }

    public ExtentScanner setIncludeFlagged(boolean includeFlagged) {
        this.includeFlagged = includeFlagged;
        return this;
    }

    public ExtentScanner setMaxRows(int maxRows) {
        this.maxRows = maxRows;
        return this;
    }

    public ExtentScanner setMaxPages(int maxPages) {
        this.maxPages = maxPages;
        return this;
    }

    public ExtentScanner setListener(AnalysisListener listener) {
        this.listener = listener;
        return this;
    }

    public ScanResult2 scan() {
        // A null id means every object with extents of data type 1.
        return scan((Long) null);
    }

    /**
     * Runs the whole scan, folds each segment's batches into a fresh result, and reports through
     * the listener when one is set.
     */
    public ScanResult2 scan(Long dataObjId) {
        result = new ScanResult2();
        long startTime = System.currentTimeMillis();

        LOG.info("SOLSARA: Starting extent-based table scan...");

        try {
            List<Extent> allExtents = readExtents(dataObjId);
            // This return happens inside the try, so the finally still runs, but elapsed time, the
            // summary log and onComplete are not reached.
            if (allExtents.isEmpty()) {
                LOG.info("SOLSARA: No extent info found");
                result.setComplete(true);
                return result;
            }

            List<ExtentGroup> groups = groupExtents(allExtents);
            result.setTotalSegments(groups.size());
            LOG.info("SOLSARA: Found {} extents in {} segments", allExtents.size(), groups.size());

            // Opened only after the extent query succeeds, so a query failure leaves reader and
            // writer null, which closeReaders tolerates.
            openReaders();

            if (listener != null) {
                listener.onStart(groups.size(), allExtents.size());
            }

            // These count batches, except that a segment throwing an exception counts as one
            // failure however many batches it would have had.
            int failed = 0;
            int success = 0;
            int skipped = 0;

            for (int segmentIndex = 0; segmentIndex < groups.size(); segmentIndex++) {
                ExtentGroup group = groups.get(segmentIndex);

                try {
                    if (listener != null) {
                        listener.onSegmentStart(segmentIndex, group.dataObjId, group.extents.size());
                    }

                    List<ScanResult2.ScanBatch> batches = scanSegment(group, segmentIndex);
                    for (ScanResult2.ScanBatch batch : batches) {
                        result.addBatch(batch);
                        if (batch.isSkipped()) {
                            skipped++;
                        } else if (batch.isFailed()) {
                            failed++;
                        } else {
                            success++;
                        }
                        // Blocks and rows are totalled for skipped and failed batches as well.
                        result.setTotalBlocks(result.getTotalBlocks() + batch.getBlockCount());
                        result.setTotalRows(result.getTotalRows() + batch.getRowCount());
                    }
                } catch (Exception e) {
                    // Batches the segment built before throwing are not added to the result,
                    // though some may already have been written by the writer.
                    failed++;
                    LOG.error("SOLSARA: Error scanning segment {}: {}", group.dataObjId, e.getMessage());
                    if (listener != null) {
                        listener.onSegmentError(segmentIndex, group.dataObjId, e.getMessage());
                    }
                }

                if (listener != null) {
                    // Integer percentage of segments done; for example, after the first of 3
                    // segments, 1*100/3 gives 33.
                    int progress = (segmentIndex + 1) * 100 / groups.size();
                    listener.onProgress(segmentIndex + 1, groups.size(), progress);
                }
            }

            result.setFailedCount(failed);
            result.setSuccessCount(success);
            result.setSkippedCount(skipped);
            result.setComplete(true);
        } catch (Exception e) {
            // Reached only from the extent query, reader or writer setup, or the summary loop
            // itself; counts stay unset and complete stays false.
            result.setError(e.getMessage());
            LOG.error("SOLSARA: Fatal error in extent scan: {}", e.getMessage());
            LOG.error("Unexpected error", e);
            if (listener != null) {
                listener.onFatalError(e.getMessage(), e);
            }
        } finally {
            // Runs on every path; a writer close failure here replaces any error message and marks
            // the result incomplete.
            closeReaders();
        }

        // Elapsed time includes closing the reader and writer.
        result.setElapsedMs(System.currentTimeMillis() - startTime);
        logSummary();

        if (listener != null) {
            listener.onComplete(result);
        }

        return result;
    }

    /**
     * Checks the first extent's file, writes a segment header, then makes a first pass at slot
     * index 0 and uses its batch count to run any further passes over the same extents.
     */
    private List<ScanResult2.ScanBatch> scanSegment(ExtentGroup group, int segmentIndex) throws Exception {
        List<ScanResult2.ScanBatch> batches = new ArrayList<>();
        long startTime = System.currentTimeMillis();

        Extent firstExtent = group.extents.get(0);
        // A failed open yields a single batch carrying the error, and no header is written for the
        // segment.
        if (!reader.open(firstExtent.tablespaceNo, firstExtent.rFile)) {
            ScanResult2.ScanBatch batch = new ScanResult2.ScanBatch();
            batch.setSequence(++sequence);
            batch.setDataObjId(group.dataObjId);
            batch.setTablespaceNo(firstExtent.tablespaceNo);
            batch.setRFile(firstExtent.rFile);
            batch.setBlockNo(firstExtent.blockNo);
            batch.setError("Cannot open data file for TS#" + firstExtent.tablespaceNo + ", rFile#" + firstExtent.rFile);
            batches.add(batch);
            return batches;
        }

        writer.writeSegmentHeader(group.dataObjId, firstExtent.rFile, firstExtent.blockNo);

        List<Extent> scanExtents = group.extents;
        // For example, with maxPages 10 and 25 extents, only the first 10 are scanned; subList
        // gives a view of the group's list.
        if (scanExtents.size() > maxPages) {
            scanExtents = group.extents.subList(0, maxPages);
        }

        ScanResult2.ScanBatch firstBatch = scanBatch(group, scanExtents, 0, segmentIndex);
        firstBatch.setElapsedMs(System.currentTimeMillis() - startTime);

        // A skipped first batch is recorded as an index segment and no further passes are made.
        if (firstBatch.isSkipped()) {
            writer.writeIndexSegment(firstBatch);
            batches.add(firstBatch);
            return batches;
        }

        int batchCount = firstBatch.getBatchCount();
        // Every batch of a segment with more than one pass is marked chained, the first one
        // included.
        if (batchCount > 1) {
            firstBatch.setChained(true);
        }

        firstBatch.finish();
        writer.writeTableAnalysis(firstBatch);
        batches.add(firstBatch);

        for (int b = 1; b < batchCount; b++) {
            // Each later pass rereads the same extents, reading slot b from each page's slot table
            // instead of slot 0.
            ScanResult2.ScanBatch batch = scanBatch(group, scanExtents, b, segmentIndex);
            batch.setChained(true);
            // Measured from the segment start, so later batches report cumulative time.
            batch.setElapsedMs(System.currentTimeMillis() - startTime);
            batch.finish();
            writer.writeTableAnalysis(batch);
            batches.add(batch);
        }

        return batches;
    }

    /**
     * Walks the given extents block by block and collects rows from one slot index into a batch,
     * or returns early marked skipped.
     */
    private ScanResult2.ScanBatch scanBatch(ExtentGroup group, List<Extent> extents,
                                             int batchIndex, int segmentIndex) throws Exception {
        ScanResult2.ScanBatch batch = new ScanResult2.ScanBatch();
        batch.setSequence(++sequence);
        batch.setDataObjId(group.dataObjId);
        batch.setBatchIndex(batchIndex);

        Extent firstExtent = extents.get(0);
        batch.setTablespaceNo(firstExtent.tablespaceNo);
        batch.setRFile(firstExtent.rFile);
        batch.setBlockNo(firstExtent.blockNo);

        List<ColumnInfo> columns = new ArrayList<>();
        int rowCount = 0;
        long blocksRead = 0;
        int headerSlots = 0;

        // Taken from whatever file the reader has open at this point, which sizes the shared
        // buffer before the loop.
        int pageSize = reader.getBlockSize();
        if (pageBuffer == null || pageBuffer.capacity() < pageSize) {
            pageBuffer = ByteBuffer.allocate(pageSize);
        }

        for (Extent extent : extents) {
            // The row cap is checked between extents as well as between blocks, so no extent is
            // started once it is reached.
            if (rowCount >= maxRows) break;

            // An extent whose file cannot be opened is passed over silently.
            if (!reader.open(extent.tablespaceNo, extent.rFile)) continue;

            // Re-read per file and used as the parse bound for that file's pages.
            int rdbPageSize = reader.getBlockSize();

            for (long pageNo = 0; pageNo < extent.blockCount && rowCount < maxRows; pageNo++) {
                long blkNo = extent.blockNo + pageNo;
                // Counts every block visited, including those filtered out below or failing to
                // read.
                blocksRead++;

                try {
                    int type = reader.readBlockFirstByte(blkNo);
                    // Only blocks whose first byte is 0x06 are examined further.
                    if (type != 0x06) continue;

                    // Page type byte at offset 0x14: 2 ends the whole batch as skipped, 1 is
                    // parsed, and any other value is passed over.
                    int pageType = reader.readUnsignedByteAt(blkNo, 0x14);

                    if (pageType == 2) {
                        // Rows and columns gathered so far are dropped and onBatchDone is not
                        // called for this batch.
                        batch.setSkipped(true);
                        batch.setBlocksScanned(blocksRead);
                        return batch;
                    }

                    if (pageType != 1) continue;

                    if (!reader.readBlockInto(blkNo, pageBuffer)) continue;

                    // The running row count is passed in so row indices continue across pages and
                    // the cap applies to the whole batch.
                    PageCounter counter = parsePage(pageBuffer, rdbPageSize, batchIndex, columns, rowCount);
                    // Keeps the largest header slot count seen on any page of the batch.
                    if (counter.headerSlots > headerSlots) headerSlots = counter.headerSlots;
                    rowCount += counter.rowCount;

                    // Fires when the running block count is a multiple of 100 and that block got
                    // this far.
                    if (listener != null && blocksRead % 100 == 0) {
                        listener.onPageProgress(segmentIndex, blocksRead, rowCount, columns.size());
                    }
                } catch (Exception e) {
                    // skip page
                }
            }
        }

        batch.setBlocksScanned(blocksRead);
        batch.setRowCount(rowCount);
        // Reported as at least 1 even when no page was parsed.
        batch.setHeaderSlots(headerSlots > 0 ? headerSlots : 1);

        for (ColumnInfo col : columns) {
            batch.addColumn(col);
        }

        if (listener != null) {
            listener.onBatchDone(segmentIndex, batch);
        }

        return batch;
    }

    private static class PageCounter {
        int headerSlots = 0;
        int rowCount = 0;
    }

    /**
     * Finds the row header area after a variable-length table id block, reads the slot table, and
     * parses the rows that the slot for batchIndex points at.
     */
    private PageCounter parsePage(ByteBuffer data, int rdbPageSize, int batchIndex,
                                   List<ColumnInfo> columns, int globalRowCount) {
        PageCounter counter = new PageCounter();

        // Set on every call because the buffer is shared and the flag may change between scans.
        data.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        int version = Byte.toUnsignedInt(data.get(0x26));
        // A version byte above 16 adds 8 bytes before the row header area.
        boolean newStyle = version > 16;
        int tableIdLen = bigEndian ? Byte.toUnsignedInt(data.get(0x25)) : Byte.toUnsignedInt(data.get(0x24));
        tableIdLen = Math.max(0, Math.min(tableIdLen, 0xFF));

        // For example, a table id length of 2 on a new-style page gives 0x2C + 48 = 0x5C, then
        // 0x64 after the extra 8.
        int pos = 0x2C + tableIdLen * 24;
        if (newStyle) pos += 8;

        int hs = Byte.toUnsignedInt(data.get(pos + 1));
        // Reported even when this page has no slot for the batch, so the batch still learns the
        // page's slot count.
        counter.headerSlots = hs;
        // A page with fewer slots than the batch index contributes no rows to this pass.
        if (batchIndex >= hs) return counter;

        // Used below as the smallest acceptable row offset.
        int rowSize = Short.toUnsignedInt(data.getShort(pos + 2));
        // The slot table has 4 bytes per slot, a start index and a row count, both shorts, and the
        // 2-byte row offset array follows it; with 3 slots, slotEnd is pos + 26, and batch 1 reads
        // its slot at pos + 18.
        int slotsStart = pos + 0x0E;
        int slotEnd = slotsStart + 4 * hs;

        int slotPos = slotsStart + batchIndex * 4;
        short slotType = data.getShort(slotPos);
        short rowCount = data.getShort(slotPos + 2);

        for (int i = 0; i < rowCount && (globalRowCount + counter.rowCount) < maxRows; i++) {
            // The slot's start index selects where this slot's offsets begin; with start 5, row
            // 0's offset sits at slotEnd + 10.
            int offsetPos = slotEnd + (slotType + i) * 2;
            if (offsetPos >= data.capacity() - 2) break;

            short rowOffset = data.getShort(offsetPos);
            // Offsets are signed shorts, so 0xFFFF and any value with the top bit set are below
            // rowSize and skipped along with small offsets.
            if (rowOffset == (short) 0xFFFF || rowOffset < rowSize) continue;

            // Row offsets are relative to the start of the row header area.
            int spos = rowOffset + pos;
            if (spos >= rdbPageSize) continue;

            // Only rows that parseRows accepts count toward the cap and the page total.
            if (parseRows(data, spos, rdbPageSize, columns, globalRowCount + counter.rowCount)) {
                counter.rowCount++;
            }
        }

        return counter;
    }

    /**
     * A row has a flag byte at its start and a column count two bytes in; column data starts after
     * a header whose length detectRowType picks. Each column begins with a length byte: 0xFF is
     * null, 0xFE is followed by a 2-byte length, and any other value is the length itself, so
     * bytes 03 'a' 'b' 'c' give one value of length 3 and advance 4 bytes.
     */
    private boolean parseRows(ByteBuffer data, int offset, int rdbPageSize,
                              List<ColumnInfo> columns, int rowIndex) {
        int flags = Byte.toUnsignedInt(data.get(offset));
        if ((flags & ROW_FLAG_16) > 0 && !includeFlagged) return false;

        int typeIndicator = detectRowType(flags, data, offset);
        if (typeIndicator < 0) return false;

        int colCount = Byte.toUnsignedInt(data.get(offset + 2));
        // A zero column count rejects the row.
        if (colCount == 0 || colCount > 0xFF) return false;

        // The shared column list only grows, so after several pages it is as wide as the widest
        // row seen in the batch.
        while (columns.size() < colCount) {
            columns.add(new ColumnInfo(columns.size()));
        }

        int byteOffset = 0;
        int i;

        for (i = 0; i < colCount; i++) {
            // Stops once the next length byte would fall on or past the last byte of the page.
            if ((offset + typeIndicator + byteOffset) >= (rdbPageSize - 1)) break;

            int lengthValue = Byte.toUnsignedInt(data.get(offset + typeIndicator + byteOffset));
            ColumnInfo column = columns.get(i);

            if (lengthValue == 0xFF) {
                byteOffset++;
                column.addValue(rowIndex, (String) null);
                continue;
            }

            if (lengthValue == 0xFE) {
                byteOffset++;
                if ((offset + typeIndicator + byteOffset + 2) > rdbPageSize) break;

                int realLen = Short.toUnsignedInt(data.getShort(offset + typeIndicator + byteOffset));
                byteOffset += 2;

                // A zero length or a value running past the page records nothing, but the length
                // bytes stay consumed.
                if (realLen > 0 && (offset + typeIndicator + byteOffset + realLen) <= rdbPageSize) {
                    column.setLength(realLen);
                    column.countValue();
                    // Signature matching runs on the raw value bytes before they are stored in the
                    // column.
                    FileSignatureDispatcher.dispatchBufferMatches(data, offset + typeIndicator + byteOffset, realLen, column);
                    column.addValue(rowIndex, data, offset + typeIndicator + byteOffset, realLen);
                    byteOffset += realLen;
                }
                continue;
            }

            byteOffset++;
            // A zero-length column likewise consumes only its length byte and records no value.
            if (lengthValue > 0 && (offset + typeIndicator + byteOffset + lengthValue) <= rdbPageSize) {
                column.setLength(lengthValue);
                column.countValue();
                FileSignatureDispatcher.dispatchBufferMatches(data, offset + typeIndicator + byteOffset, lengthValue, column);
                column.addValue(rowIndex, data, offset + typeIndicator + byteOffset, lengthValue);
                byteOffset += lengthValue;
            }
        }

        // A row counts once at least one length byte was read, even if every value in it was
        // discarded.
        return i > 0;
    }

    /**
     * Returns the length of the row header for the given flag byte, or -1 if the row is to be skipped.
     */
    private int detectRowType(int flags, ByteBuffer data, int offset) {
        // Rules are tried in order and the first match wins; any flag byte with 0x80 set returns
        // here.
        if ((flags & ROW_FLAG_128) > 0) return 0x13;

        // For example, 0x3C (0x20|0x10|0x08|0x04) reaches this rule and returns -1 when the byte
        // parseRows later reads as column count is 60 or 44, otherwise 3.
        if (hasAllFlags(flags, ROW_FLAG_32, ROW_FLAG_16, ROW_FLAG_8, ROW_FLAG_4) &&
                (flags & (ROW_FLAG_128 | ROW_FLAG_64 | ROW_FLAG_1 | ROW_FLAG_2)) == 0) {
            int b = Byte.toUnsignedInt(data.get(offset + 2));
            if (b == 60 || b == 44) return -1;
            return 3;
        }

        // A negated hasAllFlags call is true when at least one of its listed bits is clear.
        if (hasAllFlags(flags, ROW_FLAG_32, ROW_FLAG_16, ROW_FLAG_8, ROW_FLAG_4, ROW_FLAG_64) &&
                !hasAllFlags(flags, ROW_FLAG_128, ROW_FLAG_1, ROW_FLAG_2)) {
            return 4;
        }

        if (hasAllFlags(flags, ROW_FLAG_32, ROW_FLAG_8, ROW_FLAG_4) &&
                (flags & (ROW_FLAG_64 | ROW_FLAG_16)) == 0) {
            return 3;
        }

        if (hasAllFlags(flags, ROW_FLAG_64, ROW_FLAG_32, ROW_FLAG_8, ROW_FLAG_4)) return 4;

        if (!hasAllFlags(flags, ROW_FLAG_32) && hasAllFlags(flags, ROW_FLAG_8, ROW_FLAG_4)) {
            return (flags & ROW_FLAG_64) > 0 ? 10 : 9;
        }

        // For example, 0x60 returns 10 here and 0x20 alone returns -1.
        if (hasAllFlags(flags, ROW_FLAG_32) && !hasAllFlags(flags, ROW_FLAG_8, ROW_FLAG_4)) {
            return (flags & ROW_FLAG_64) > 0 ? 10 : -1;
        }

        if ((flags & ROW_FLAG_1) > 0 && !hasAllFlags(flags, ROW_FLAG_32)) {
            return (flags & ROW_FLAG_64) > 0 ? 10 : 9;
        }

        if (hasAllFlags(flags, ROW_FLAG_4) && !hasAllFlags(flags, ROW_FLAG_1, ROW_FLAG_2, ROW_FLAG_16, ROW_FLAG_8, ROW_FLAG_32, ROW_FLAG_64, ROW_FLAG_128)) {
            return 3;
        }

        if (hasAllFlags(flags, ROW_FLAG_2, ROW_FLAG_4) && !hasAllFlags(flags, ROW_FLAG_64)) {
            return 3;
        }

        if (!hasAllFlags(flags, ROW_FLAG_32) && hasAllFlags(flags, ROW_FLAG_8) &&
                !hasAllFlags(flags, ROW_FLAG_4) && hasAllFlags(flags, ROW_FLAG_64) &&
                !hasAllFlags(flags, ROW_FLAG_1)) {
            return 16;
        }

        if (hasAllFlags(flags, ROW_FLAG_32, ROW_FLAG_8)) {
            return (flags & ROW_FLAG_64) > 0 ? 10 : 9;
        }

        if (hasAllFlags(flags, ROW_FLAG_16, ROW_FLAG_4) && !hasAllFlags(flags, ROW_FLAG_64)) {
            return 3;
        }

        if (hasAllFlags(flags, ROW_FLAG_16) &&
                !hasAllFlags(flags, ROW_FLAG_1, ROW_FLAG_2, ROW_FLAG_4, ROW_FLAG_8, ROW_FLAG_32, ROW_FLAG_64, ROW_FLAG_128)) {
            return -1;
        }

        // For example, 0x08 alone falls through every earlier rule and gets 15 here.
        if (hasAllFlags(flags, ROW_FLAG_8) &&
                !hasAllFlags(flags, ROW_FLAG_1, ROW_FLAG_2, ROW_FLAG_4, ROW_FLAG_16, ROW_FLAG_32, ROW_FLAG_64, ROW_FLAG_128)) {
            return 15;
        }

        // True unless all eight bits are set; 0x00, for example, falls through every earlier rule
        // and gets 9.
        if (!hasAllFlags(flags, 0x0008, 0x0001, 0x0002, 0x0004, 0x0010, 0x0020, 0x0040, 0x0080)) {
            return 9;
        }

        return 3;
    }

    /**
     * True only when each mask shares at least one bit with flags; with no masks it is true.
     */
    private boolean hasAllFlags(int flags, int... masks) {
        for (int mask : masks) {
            if ((flags & mask) == 0) return false;
        }
        return true;
    }

    /**
     * Reads extents of data type 1 from the SQLite file named dbName plus ".db", optionally for
     * one object.
     */
    private List<Extent> readExtents(Long targetDataObjId) throws Exception {
        List<Extent> extents = new ArrayList<>();
        // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC");

        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbName + ".db");
             Statement stmt = conn.createStatement()) {

            String sql = "SELECT dataobjid, tablespaceNO, rFile, blockNO, blockCount " +
                    "FROM dbr_extent_info WHERE dataType = 1 ";
            if (targetDataObjId != null) {
                sql += "AND dataobjid = " + targetDataObjId + " ";
            }
            // Sorting by object id keeps each object's extents contiguous, which groupExtents
            // depends on.
            sql += "ORDER BY dataobjid ASC, blockNO ASC, rFile ASC";

            try (ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    Extent extent = new Extent();
                    extent.dataObjId = rs.getLong(1);
                    extent.tablespaceNo = rs.getLong(2);
                    extent.rFile = rs.getLong(3);
                    extent.blockNo = rs.getLong(4);
                    extent.blockCount = rs.getLong(5);
                    extents.add(extent);
                }
            }
        }
        return extents;
    }

    /**
     * Single pass that starts a new group whenever an extent's object id differs from the previous
     * one.
     */
    private List<ExtentGroup> groupExtents(List<Extent> extents) {
        List<ExtentGroup> groups = new ArrayList<>();
        ExtentGroup currentGroup = null;
        long lastDataObjId = -1;

        for (Extent extent : extents) {
            if (extent.dataObjId != lastDataObjId) {
                if (currentGroup != null) {
                    groups.add(currentGroup);
                }
                currentGroup = new ExtentGroup();
                currentGroup.dataObjId = extent.dataObjId;
                lastDataObjId = extent.dataObjId;
            }
            currentGroup.extents.add(extent);
        }

        // Adds the last open group, which the loop never closes itself.
        if (currentGroup != null) {
            groups.add(currentGroup);
        }

        return groups;
    }

    /**
     * The writer is initialized here, before any segment header or analysis is written.
     */
    private void openReaders() throws Exception {
        reader = new ExtentBlockReader(dataFiles);
        reader.setBigEndian(bigEndian);

        writer = new AnalysisWriter(workDir, dbName, reportName);
        writer.initialize();
    }

    private void closeReaders() {
        if (reader != null) {
            // Errors closing the reader are ignored.
            try { reader.close(); } catch (Exception e) {}
        }
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
                LOG.error("SOLSARA: Failed to close analysis writer: {}", e.getMessage());
                if (result != null) {
                    result.setError(e.getMessage());
                    result.setComplete(false);
                }
            }
            // Nulled so a later close does not close the writer a second time.
            writer = null;
        }
    }

    @Override
    public void close() {
        closeReaders();
    }

    private void logSummary() {
        LOG.info("\n=== Extent Scan Complete ===");
        LOG.info("Total segments: {}", result.getTotalSegments());
        LOG.info("  Success: {}", result.getSuccessCount());
        LOG.info("  Failed: {}", result.getFailedCount());
        LOG.info("  Skipped (index): {}", result.getSkippedCount());
        LOG.info("Total blocks scanned: {}", result.getTotalBlocks());
        LOG.info("Total rows scanned: {}", result.getTotalRows());
        LOG.info("Elapsed time: {} ms", result.getElapsedMs());
        // Blocks per second comes from the result's own calculation, formatted to two decimals.
        LOG.info("Speed: {} blocks/sec", String.format("%.2f", result.getBlocksPerSecond()));
    }
}
