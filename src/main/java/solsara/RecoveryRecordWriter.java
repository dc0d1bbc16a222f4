/*
 * Turns raw records from a BlockReader3 into output. The type byte at offset 0 decides the action:
 * queue a LOB row on a batched statement, write a segment or table line, or merge an extent entry.
 * Callers set the segment and file numbers and bind the statements and connection first, because
 * every row copies those values. Extent entries build up in one pending record that is written out
 * when a new address arrives, or on flushBatches or closeExtent. Batches execute and commit every
 * 1001 rows and at flush.
 */
package solsara;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RecoveryRecordWriter {

    private static final Logger LOG = LoggerFactory.getLogger(RecoveryRecordWriter.class);

    private static final int FLAG_ON = 1;

    private static final int FLAG_OFF = 0;

    /**
     * The pending extent that has not been written yet. flushBatches and closeExtent treat a
     * negative blockAddress as no pending extent.
     */
    private final BlockRecord extent = new BlockRecord();

    /**
     * Reused buffer for the hex text bound as the seventh parameter of the LOB row.
     */
    private final StringBuilder lobLine = new StringBuilder(16);

    BlockReader3 reader;

    /**
     * Offset copied into every segment, table, LOB and extent row. It starts at -1, and nothing in
     * this class changes it.
     */
    long lobOffset = -1;

    private final Writer segWriter;

    private final Writer extWriter;

    /**
     * Current segment and file numbers, set by callers and stamped onto each row; both are -1
     * until set.
     */
    private long segmentNo = -1;

    private long fileNo = -1;

    /**
     * Object number from the last segment or table record, used only for that line.
     */
    private long objectNo = -1;

    private final StringBuilder lineBuf = new StringBuilder(64);

    /**
     * Must be bound before any LOB or extent record is processed, because those paths call these
     * directly.
     */
    private PreparedStatement extentStmt = null;

    private PreparedStatement lobStmt = null;

    private Connection conn = null;

    /**
     * Rows added to each statement since its last executeBatch.
     */
    private int extentBatch = 0;

    private int lobBatch = 0;

    /**
     * Creates a writer for segment and extent output.
     */
    RecoveryRecordWriter(Writer segWriter, Writer extWriter) {
        this.segWriter = segWriter;
        this.extWriter = extWriter;
        this.reader = new BlockReader3();
    }

    void setSegmentNo(long segNo) {
        this.segmentNo = segNo;
    }

    void setFileNo(long fileNo) {
        this.fileNo = fileNo;
    }

    void bindExtentStatement(PreparedStatement stmt, Connection conn) {
        this.extentStmt = stmt;
        this.conn = conn;
    }

    void bindLobStatement(PreparedStatement stmt) {
        this.lobStmt = stmt;
    }

    void reset() {
    }

    void processRecord() {
        // Types 40 and 27 share the LOB path, and any type not listed is ignored.
        int type = reader.readByte(0);
        switch (type) {
            case 6 ->
                handleExtentRecord();
            case 40 ->
                writeLobRecord();
            case 27 ->
                writeLobRecord();
            case 35 ->
                writeTableRecord();
            case 16 ->
                writeSegmentRecord();
        }
    }

    private void writeLobRecord() {
        try {
            // Concatenates the hex text read at offsets 34 and 36.
            lobLine.setLength(0);
            lobLine.append(reader.readHex(34, 2));
            lobLine.append(reader.readHex(36, 4));
            lobStmt.setString(1, reader.readString(24, 10));
            lobStmt.setLong(2, reader.readLong(44));
            lobStmt.setLong(3, reader.readLong(20));
            lobStmt.setLong(4, segmentNo);
            // The file number is narrowed to int for this column.
            lobStmt.setInt(5, (int) fileNo);
            lobStmt.setLong(6, lobOffset);
            lobStmt.setString(7, lobLine.toString());
            lobStmt.addBatch();
            lobBatch++;
            // The batch executes and commits once more than 1000 rows are queued, so each full
            // batch holds 1001 rows; the counter is reset first.
            if (lobBatch > 1000) {
                lobBatch = 0;
                lobStmt.executeBatch();
                conn.commit();
            }
        } catch (Exception ex) {
            LOG.error("Exception to store lob scan data: {}", ex.getMessage());
        }
    }

    private void writeSegmentRecord() {
        // Segment records hold the object number at offset 100, and table records hold it at 272.
        objectNo = reader.readLong(100);
        lineBuf.setLength(0);
        // Layout is four quoted fields separated by spaces and ending in CRLF; for example, object
        // 12, segment 3, file 4 and offset -1 give "12" "3" "4" "-1".
        lineBuf.append('"');
        lineBuf.append(objectNo);
        lineBuf.append('"');
        lineBuf.append(' ');
        lineBuf.append('"');
        lineBuf.append(segmentNo);
        lineBuf.append('"');
        lineBuf.append(' ');
        lineBuf.append('"');
        lineBuf.append(fileNo);
        lineBuf.append('"');
        lineBuf.append(' ');
        lineBuf.append('"');
        lineBuf.append(lobOffset);
        lineBuf.append('"');
        lineBuf.append("\r\n");
        try {
            segWriter.write(lineBuf.toString());
        } catch (IOException ex) {
            LOG.error("SOLSARA:  Error: failed to write info. to SEG.dat. {}", ex.getMessage());
            LOG.error("SOLSARA:  Info: {}", lineBuf);
        }
    }

    private void writeTableRecord() {
        // Only the offset of the object number differs from writeSegmentRecord.
        objectNo = reader.readLong(272);
        lineBuf.setLength(0);
        lineBuf.append('"');
        lineBuf.append(objectNo);
        lineBuf.append('"');
        lineBuf.append(' ');
        lineBuf.append('"');
        lineBuf.append(segmentNo);
        lineBuf.append('"');
        lineBuf.append(' ');
        lineBuf.append('"');
        lineBuf.append(fileNo);
        lineBuf.append('"');
        lineBuf.append(' ');
        lineBuf.append('"');
        lineBuf.append(lobOffset);
        lineBuf.append('"');
        lineBuf.append("\r\n");
        try {
            segWriter.write(lineBuf.toString());
        } catch (IOException ex) {
            LOG.error("SOLSARA:  Error: failed to write info. to SEG.dat. {}", ex.getMessage());
            LOG.error("SOLSARA:  Info: {}", lineBuf);
        }
    }

    private void handleExtentRecord() {
        // The byte at offset 20 picks the mode: 1 records with FLAG_ON, 2 with FLAG_OFF, and
        // anything else is skipped.
        switch (reader.readByte(20)) {
            case 1 ->
                recordExtent(FLAG_ON);
            case 2 ->
                recordExtent(FLAG_OFF);
            default -> {
            }
        }
    }

    private void recordExtent(int mode) {
        StringBuilder hexBuf;
        long address;
        // A zero long at offset 24 leaves all state unchanged.
        if (reader.readLong(24) == 0) {
            return;
        }
        hexBuf = new StringBuilder(reader.readHexString(24));
        // Each deletion shifts the indexes that follow it, so deleting at 2, 4 and 6 removes the
        // characters originally at 2, 5 and 8.
        hexBuf.deleteCharAt(2);
        hexBuf.deleteCharAt(4);
        hexBuf.deleteCharAt(6);
        try {
            // The text is parsed as base 16; a string that cannot be parsed skips the record.
            address = Long.parseLong(hexBuf.toString(), 16);
        } catch (Exception ex) {
            return;
        }
        // The same address and segment as the pending extent only add one to its block count, and
        // no row is written.
        if (address == extent.blockAddress && segmentNo == extent.segmentNo) {
            extent.blockCount++;
            return;
        }
        // A different address or segment first sends the pending extent to the statement batch and
        // to extWriter, then replaces it.
        if (extent.blockAddress >= 0) {
            StringBuilder sb = new StringBuilder(64);
            try {
                extentStmt.setInt(1, extent.dataType);
                sb.append(extent.dataType);
                sb.append(' ');
                extentStmt.setLong(2, extent.blockAddress);
                sb.append(extent.blockAddress);
                sb.append(' ');
                extentStmt.setLong(3, extent.segmentNo);
                sb.append(extent.segmentNo);
                sb.append(' ');
                extentStmt.setInt(4, extent.fileNo);
                sb.append(extent.fileNo);
                sb.append(' ');
                extentStmt.setLong(5, extent.lobOffset);
                sb.append(extent.lobOffset);
                sb.append(' ');
                extentStmt.setLong(6, extent.blockCount);
                sb.append(extent.blockCount);
                sb.append(' ');
                extentStmt.setString(7, extent.name);
                sb.append(extent.name);
                // The extent line holds type, address, segment, file, offset, count and name,
                // separated by spaces.
                sb.append('\n');
                extentStmt.addBatch();
                extWriter.write(sb.toString());
                extentBatch++;
                if (extentBatch > 1000) {
                    extentStmt.executeBatch();
                    conn.commit();
                    extentBatch = 0;
                }
            } catch (SQLException | IOException e) {
                // The error is logged, and the pending extent is still replaced below.
                LOG.error("Exception when generate extent info. {}", e.getMessage());
                LOG.error("Unexpected error", e);
            }
        }
        // Starts a new pending extent with one block at this address.
        extent.dataType = mode;
        extent.blockAddress = address;
        extent.segmentNo = segmentNo;
        extent.fileNo = (int) fileNo;
        extent.lobOffset = lobOffset;
        extent.blockCount = 1;
        // The name is the hex text at offset 4 after the same three deletions.
        hexBuf = new StringBuilder(reader.readHexString(4));
        hexBuf.deleteCharAt(2);
        hexBuf.deleteCharAt(4);
        hexBuf.deleteCharAt(6);
        extent.name = hexBuf.toString();
    }

    /**
     * Writes out the pending extent if there is one, flushes extWriter, then executes and commits
     * both statements whatever the batch counts are.
     */
    void flushBatches() {
        if (extent.blockAddress >= 0) {
            StringBuilder sb = new StringBuilder(64);
            try {
                extentStmt.setInt(1, extent.dataType);
                sb.append(extent.dataType);
                sb.append(' ');
                extentStmt.setLong(2, extent.blockAddress);
                sb.append(extent.blockAddress);
                sb.append(' ');
                extentStmt.setLong(3, extent.segmentNo);
                sb.append(extent.segmentNo);
                sb.append(' ');
                extentStmt.setInt(4, extent.fileNo);
                sb.append(extent.fileNo);
                sb.append(' ');
                extentStmt.setLong(5, extent.lobOffset);
                sb.append(extent.lobOffset);
                sb.append(' ');
                extentStmt.setLong(6, extent.blockCount);
                sb.append(extent.blockCount);
                sb.append(' ');
                extentStmt.setString(7, extent.name);
                sb.append(extent.name);
                sb.append('\n');
                extentStmt.addBatch();
                try {
                    extWriter.write(sb.toString());
                    extWriter.flush();
                } catch (IOException e) {
                    LOG.error("Exception when generate extent info. {}", e.getMessage());
                    LOG.error("Unexpected error", e);
                }
                extentStmt.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                LOG.error("Exception when generate extent info. {}", e.getMessage());
                LOG.error("Unexpected error", e);
            }
        } else {
            // With no pending extent, flush, execute and commit each run in their own try, so one
            // failure does not stop the next step.
            try {
                extWriter.flush();
            } catch (IOException ex) {
                LOG.error("Exception when generate extent info. {}", ex.getMessage());
                LOG.error("Unexpected error", ex);
            }
            try {
                extentStmt.executeBatch();
            } catch (SQLException ex) {
                LOG.error("Exception when generate extent info. {}", ex.getMessage());
                LOG.error("Unexpected error", ex);
            }
            try {
                conn.commit();
            } catch (SQLException ex) {
                LOG.error("Exception when generate extent info. {}", ex.getMessage());
                LOG.error("Unexpected error", ex);
            }
        }
        try {
            // The LOB batch is executed and committed on every call.
            lobStmt.executeBatch();
            conn.commit();
        } catch (Exception ex) {
            LOG.error("Exception to commit batch: {}", ex.getMessage());
        }
    }

    /**
     * Emits the pending extent through the same batching as recordExtent, then marks it written.
     */
    void closeExtent() {
        if (extent.blockAddress >= 0) {
            StringBuilder msgBuf = new StringBuilder(64);
            try {
                extentStmt.setInt(1, extent.dataType);
                msgBuf.append(extent.dataType);
                msgBuf.append(' ');
                extentStmt.setLong(2, extent.blockAddress);
                msgBuf.append(extent.blockAddress);
                msgBuf.append(' ');
                extentStmt.setLong(3, extent.segmentNo);
                msgBuf.append(extent.segmentNo);
                msgBuf.append(' ');
                extentStmt.setInt(4, extent.fileNo);
                msgBuf.append(extent.fileNo);
                msgBuf.append(' ');
                extentStmt.setLong(5, extent.lobOffset);
                msgBuf.append(extent.lobOffset);
                msgBuf.append(' ');
                extentStmt.setLong(6, extent.blockCount);
                msgBuf.append(extent.blockCount);
                msgBuf.append(' ');
                extentStmt.setString(7, extent.name);
                msgBuf.append(extent.name);
                msgBuf.append('\n');
                extentStmt.addBatch();
                extWriter.write(msgBuf.toString());
                extentBatch++;
                if (extentBatch > 1000) {
                    extentStmt.executeBatch();
                    conn.commit();
                    extentBatch = 0;
                }
            } catch (SQLException | IOException ex) {
                LOG.error("Exception when generate extent info. {}", ex.getMessage());
                LOG.error("Unexpected error", ex);
            }
            // A negative address means no pending extent, so later flushes and closes skip it.
            extent.blockAddress = -808911;
            extent.segmentNo = -808911;
        }
    }
}
// end-of-file
