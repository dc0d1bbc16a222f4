/*
 * Scans each configured data file block by block, sorts blocks by a leading type byte, and records
 * what it finds in two text files, SEG.dat and EXT.dat, in the data directory and in two tables of
 * a SQLite database. scan() prepares the outputs and tables, then calls scanFile() once per
 * selected file. scanFile() hands segment headers, data or index blocks and LOB pages to one
 * shared ExtentWriter, which merges consecutive blocks of one object into extent rows and queues
 * inserts until commitBatch(). Counters from every file are added into the shared ScanResult.
 * Progress goes to the optional ScanCallback and as dots on standard output.
 */
package solsara;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database Scanner
 *
 * <pre>
 * Responsibilities:
 * - Iterate over data files
 * - Delegate to ExtentWriter for block processing and output
 * - Track scan progress and statistics
 * </pre>
 */
public class DatabaseScanner {
    private static final Logger log = LoggerFactory.getLogger(DatabaseScanner.class);
    /**
     * Number of counted blocks between progress dots, batch commits and onProgress calls; with 60
     * dots per console line, one line stands for 3,000,000 blocks.
     */
    private static final int progressInterval = 50_000;

    // ==================== Configuration ====================

    private final List<FileSettings> dataFiles;
    /**
     * Directory that receives SEG.dat and EXT.dat; existing regular files with those names are
     * deleted at the start of each scan.
     */
    private final String dataDir;
    /**
     * Path of the SQLite database without its extension; openConnection() appends ".db".
     */
    private final String dbBasePath;
    /**
     * Passed to every BlockReader2 before reading; decodeLittleEndianLong still combines the
     * extent object id least significant byte first, whatever this flag is.
     */
    private boolean bigEndian = false;

    // ==================== Listener & State ====================

    private ScanCallback listener;
    /**
     * When set, only the file whose file.tablespaceNo is 0 and file.rfileNo is 1 is counted and scanned.
     * Both loops apply this filter.
     */
    private boolean systemOnly = false;
    /**
     * Replaced with a new object at the start of each scan(); scanFile() and logSummary() read and
     * add to it, so they rely on scan() having set it.
     */
    private ScanResult result;
    private ByteBuffer buffer;

    // ==================== Constructor ====================

    public DatabaseScanner(List<FileSettings> dataFiles,
                           String dataDir,
                           String dbBasePath,
                           String outputDir)
    {
        this.dataFiles = dataFiles;
        this.dataDir = dataDir;
        this.dbBasePath = dbBasePath;
    }

    // ==================== Configuration ====================

    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    public void setListener(ScanCallback listener) {
        this.listener = listener;
    }

    public void setSystemOnly(boolean systemOnly) {
        this.systemOnly = systemOnly;
    }

    // ==================== Main Scan ====================

    public ScanResult scan() {
        // A fresh result per call, so totals from an earlier scan do not carry over.
        result = new ScanResult();
        long startTime = System.currentTimeMillis();

        // With no files the method returns before touching any output file and without calling the
        // listener, so neither onScanStart nor onScanDone is raised.
        if (dataFiles == null || dataFiles.isEmpty()) {
            result.success = false;
            result.errorMessage = "No valid data files to scan";
            log.error("SOLSARA: Warning: No valid data files to scan");
            return result;
        }

        // Output files in the data directory
        File segFile = new File(dataDir + "/SEG.dat");
        File extFile = new File(dataDir + "/EXT.dat");

        // Delete existing files
        deleteIfExists(segFile);
        deleteIfExists(extFile);

        // Applies the same systemOnly filter as the scan loop, so the announced total covers only
        // files that will be scanned; it is an estimate from file sizes, not from the readers.
        long totalBlocks = countAllBlocks();
        if (listener != null) {
            // Counted with the same condition as the loop below, so totalFiles equals the number
            // of scanFile calls and the fileIndex values run from 0 to totalFiles − 1.
            int totalFiles = 0;
            for (FileSettings file : dataFiles) {
                if (!systemOnly || (file.tablespaceNo == 0 && file.rfileNo == 1)) {
                    totalFiles++;
                }
            }
            listener.onScanStart(totalFiles, totalBlocks);
        }

        // Resources close in reverse order when the block ends, normally or by exception: the
        // connection first, then EXT.dat and SEG.dat, whose close also writes out any buffered
        // lines.
        try (BufferedWriter segWriter = new BufferedWriter(new FileWriter(segFile), 8192);
             BufferedWriter extWriter = new BufferedWriter(new FileWriter(extFile), 8192);
             Connection connection = openConnection()) {

            // With auto-commit off, every inserted row waits in an open transaction until
            // ExtentWriter.commitBatch() commits it.
            connection.setAutoCommit(false);
            // Creates the two tables or empties them, so rows from a previous scan are gone before
            // the first insert.
            createTables(connection);

            // Seven parameters, filled by writeExtent() in the table's column order: dataType,
            // dataobjid, tablespaceNO, rFile, blockNO, blockCount, rdba.
            PreparedStatement extentStmt = connection.prepareStatement(
                    "INSERT INTO dbr_extent_info VALUES(?,?,?,?,?,?,?)");
            // Filled by writeLobRecord(); its fourth parameter, the ts column, receives the file's
            // tablespace number.
            PreparedStatement lobStmt = connection.prepareStatement(
                    "INSERT INTO dbr_scanned_lob_page VALUES(?,?,?,?,?,?,?)");

            // One writer serves every file; setFile() switches its tablespace and file numbers,
            // and its pending extent is flushed at the end of each file.
            ExtentWriter extentWriter = new ExtentWriter(segWriter, extWriter,
                    extentStmt, lobStmt, connection);

            int fileIndex = 0;
            for (FileSettings file : dataFiles) {
                if (systemOnly && (file.tablespaceNo != 0 || file.rfileNo != 1)) {
                    continue;
                }
                // scanFile() catches errors raised while reading a file, so one unreadable file
                // does not stop the loop, and fileIndex still advances for it.
                scanFile(file, fileIndex, extentWriter);
                fileIndex++;
            }

            // Writes the last pending extent, if any, and commits the remaining batches before the
            // resources close.
            extentWriter.finish();
            // Set only on success; after an exception fileCount stays 0 even though per-file
            // entries already added to result.files remain.
            result.fileCount = fileIndex;
            result.success = true;

        } catch (Exception e) {
            // Any exception from opening the files or the database, creating tables or preparing
            // statements ends the scan; the message is stored, logged and passed to the listener.
            result.success = false;
            result.errorMessage = e.getMessage();
            log.error("SOLSARA: Error in scan database: {}", e.getMessage());
            log.error("Unexpected error", e);
            if (listener != null) {
                listener.onError(e.getMessage(), e);
            }
        }

        // Reached on both success and failure, so the elapsed time and the onScanDone callback are
        // produced in either case.
        result.elapsedMs = System.currentTimeMillis() - startTime;
        if (listener != null) {
            listener.onScanDone(result);
        }
        logSummary();
        return result;
    }

    // ==================== Single File Scan ====================

    private void scanFile(FileSettings file, int fileIndex, ExtentWriter writer) {
        long fileStartTime = System.currentTimeMillis();
        // File-size estimate reported to onFileStart; the loop itself runs over the count returned
        // by BlockReader2.
        long fileBlocks = countFileBlocks(file);

        log.info("\nScanning tablespace {}, data file {} ...", file.tablespaceNo, file.rfileNo);

        if (listener != null) {
            listener.onFileStart(fileIndex, file.name, file.tablespaceNo, file.rfileNo, fileBlocks);
        }

        long totalBlocks = 0;
        long segmentHeaders = 0;
        long dataBlocks = 0;
        long lobBlocks = 0;
        long indexBlocks = 0;
        int progressCount = 0;

        // Every segment, extent and LOB record written for this file carries these numbers until
        // the next setFile call.
        writer.setFile(file.tablespaceNo, file.rfileNo);

        if (buffer == null || buffer.capacity() != file.blockSize) {
            buffer = ByteBuffer.allocate(file.blockSize);
        }

        // The reader is closed when this block ends, including when an exception moves control to
        // the catch below.
        try (BlockReader2 reader = new BlockReader2(file.name,
                file.blockSize, file.fileOffset, 64))
        {
            reader.setBigEndian(bigEndian);
            long blockCount = reader.getBlockCount();


            int progressInBatch = 0;
            // True while the last counted block was a type-6 block; any other type flushes the
            // pending extent first, so an extent run only grows across consecutive type-6 blocks.
            boolean trackingExtents = false;

            for (long blockNo = 0; blockNo < blockCount; blockNo++) {
                // Read block type
                int type = reader.readUnsignedByte(blockNo);
                // A negative type is skipped without being counted and without flushing the
                // pending extent, so such a block does not break a run.
                if (type < 0) continue;

                // Types 16 and 35 go to the segment file, 6 to the extent writer, 27 and 40 to the
                // LOB table; every other value only ends the current extent run.
                switch (type) {
                    case 16:
                    case 35:
                        if (trackingExtents) {
                            writer.flushExtent();
                            trackingExtents = false;
                        }
                        segmentHeaders++;
                        // Type 35 reads its object number at a different offset; see
                        // addSegmentHeader.
                        addSegmentHeader(reader, blockNo, writer, type == 35);
                        break;

                    case 6: {
                        dataBlocks++;
                        trackingExtents = true;
                        // The byte at offset 20 picks the kind: 1 sends the block on as data
                        // (dataType 1), 2 as index (dataType 0); any other value is counted as a
                        // data block but adds nothing and leaves the pending run open.
                        int objFlag = reader.readByteAt(blockNo, 20);
                        if (objFlag == 1) {
                            addExtentBlocks(reader, blockNo, writer, true);
                        } else if (objFlag == 2) {
                            indexBlocks++;
                            addExtentBlocks(reader, blockNo, writer, false);
                        }
                        break;
                    }

                    // LOB pages end any extent run and are stored one row per page, never merged.
                    case 27:
                    case 40:
                        if (trackingExtents) {
                            writer.flushExtent();
                            trackingExtents = false;
                        }
                        lobBlocks++;
                        addLobPage(reader, blockNo, writer);
                        break;

                    default:
                        if (trackingExtents) {
                            writer.flushExtent();
                            trackingExtents = false;
                        }
                        break;
                }

                // Only blocks with a non-negative type reach this count, so totalBlocks can be
                // lower than blockCount.
                totalBlocks++;
                progressInBatch++;

                // Every 50,000 counted blocks: one dot, a commit of the rows queued so far, and a
                // progress callback.
                if (progressInBatch >= progressInterval) {
                    progressInBatch = 0;
                    progressCount++;

                    printProgressDot();

                    // After 60 dots the console line is closed, so each line stands for 3,000,000
                    // blocks.
                    if (progressCount >= 60) {
                        progressCount = 0;
                        printNewline();
                    }

                    // Executes and commits the rows queued since the last commit, so at most
                    // 50,000 blocks' worth of rows stay pending.
                    writer.commitBatch();

                    if (listener != null) {
                        // The percentage uses the zero-based block number: at blockNo 49,999 of
                        // 200,000 blocks, 49,999 × 100 / 200,000 gives 24. blockCount is at least
                        // 1 here because the loop body ran.
                        int  percent = (int)(blockNo * 100 / blockCount);

                        listener.onProgress(fileIndex, blockNo, segmentHeaders, dataBlocks, percent);
                    }
                }
            }

            // Extent runs are matched only by object id and tablespace, not by file, so the run is
            // closed here to keep it from continuing into the next file of the same tablespace.
            writer.flushExtent();
            writer.commitBatch();

        } catch (Exception e) {
            log.error("Error scanning file: {}", file.name);
            log.error("  {}", e.getMessage());
            // The pending extent is queued but not committed here; a later file's commits or
            // finish() commit it.
            writer.flushExtent();
            // continue to next file
        }

        // end progress line if there's pending progress
        if (progressCount > 0) {
            // progressCount is non-zero only when dots were printed since the last line break.
            printNewline();
        }

        long elapsed = System.currentTimeMillis() - fileStartTime;
        // Counters are added even after a read error, and then hold what was counted up to the
        // failing block.
        result.totalBlocks += totalBlocks;
        result.segmentHeaders += segmentHeaders;
        result.dataBlocks += dataBlocks;
        result.lobBlocks += lobBlocks;
        result.indexBlocks += indexBlocks;

        // Per-file record appended to the shared result; index-block counts appear only in the
        // overall totals.
        ScanResult.FileScanResult fileResult = new ScanResult.FileScanResult();
        fileResult.filePath = file.name;
        fileResult.tablespaceNo = file.tablespaceNo;
        fileResult.fileNo = file.rfileNo;
        fileResult.totalBlocks = totalBlocks;
        fileResult.segmentHeaders = segmentHeaders;
        fileResult.dataBlocks = dataBlocks;
        fileResult.lobBlocks = lobBlocks;
        fileResult.elapsedMs = elapsed;
        result.files.add(fileResult);

        log.info("");
        log.info("  {} segment header and {} data blocks",
                 segmentHeaders, dataBlocks);
        log.info("  tablespace {}, data file {}: {} blocks scanned",
                 file.tablespaceNo, file.rfileNo, totalBlocks);

        if (listener != null) {
            listener.onFileDone(fileIndex, totalBlocks, segmentHeaders, dataBlocks,
                              lobBlocks, elapsed);
        }
    }

    // ==================== Block Processing (delegate to ExtentWriter) ====================

    private void addSegmentHeader(BlockReader2 reader, long blockNo,
                                  ExtentWriter writer, boolean largeObj) {
        // The object number is read with readUnsignedInt at offset 272 for type-35 headers and at
        // offset 100 otherwise, then written to SEG.dat with the header's block number.
        long objNum = reader.readUnsignedInt(blockNo, largeObj ? 272 : 100);
        writer.writeSegmentRecord(objNum, blockNo);
    }

    private void addExtentBlocks(BlockReader2 reader, long blockNo,
                                ExtentWriter writer, boolean isData) {
        // Offset 24 is read twice: here through the reader for the zero test, and below as raw
        // bytes; an object id of zero skips the block.
        long objId = reader.readUnsignedInt(blockNo, 24);
        if (objId == 0)
            return;

        byte[] rdbaBytes = reader.readBytes(blockNo, 24, 4);
        // A null byte array also skips the block without touching the pending run.
        if (rdbaBytes == null)
            return;

        // Bytes are combined least significant first: 0x10 0x27 0x00 0x00 gives 0x2710, which is
        // 10,000.
        long dataObj = decodeLittleEndianLong(rdbaBytes);
        // Data blocks pass dataType 1 and index blocks 0; the four bytes at offset 4 become the
        // rdba text, which is kept only from the first block of a run.
        writer.addBlock(isData ?1:0, dataObj, blockNo, bytesToHex(reader.readBytes(blockNo,4,4)));
    }

    private void addLobPage(BlockReader2 reader, long blockNo, ExtentWriter writer) {
        // Segment object number from offset 20, a ten-byte LOB id from offset 24 turned into hex
        // in reverse byte order, and the page number from offset 44.
        long segObjNo = reader.readUnsignedInt(blockNo, 20);
        String lobId = reverseToHex(reader.readBytes(blockNo, 24, 10));
        String ts1 = bytesToHex(reader.readBytes(blockNo, 34, 2));
        String ts2 = bytesToHex(reader.readBytes(blockNo, 36, 4));
        // The version is the hex of the two bytes at offset 34 followed by the hex of the four
        // bytes at offset 36.
        String version = ts1 + ts2;
        long pageNo = reader.readUnsignedInt(blockNo, 44);
        writer.writeLobRecord(lobId, pageNo, segObjNo, blockNo, version);
    }



    // ==================== Helpers ====================

    private long decodeLittleEndianLong(byte[] b) {
        // Null or fewer than four bytes gives −1; only the first four bytes are used, so any other
        // result lies between 0 and 4,294,967,295.
        if (b == null || b.length < 4)
            return -1L;
        long val = 0;
        // Starting from the last byte and shifting left puts b[0] in the lowest eight bits: {0x01,
        // 0x02, 0x00, 0x00} gives 0x0201, which is 513.
        for (int i = 3; i >= 0; i--) {
            val = (val << 8) | (b[i] & 0xFF);
        }
        return val;
    }

    private String bytesToHex(byte[] data) {
        // A missing byte range yields an empty string rather than null, so callers can concatenate
        // the result.
        if (data == null)
            return "";
        return HexUtil.toHex(data);
    }

    private static void printProgressDot() {
        // Flushed at once because a print without a line end can otherwise stay in the stream
        // buffer.
        System.out.print('.');
        System.out.flush();
    }

    private static void printNewline() {
        System.out.println();
        System.out.flush();
    }

    private String reverseToHex(byte[] b) {
        if (b == null) {
            return "";
        }
        // Reversed into a new array, leaving the caller's bytes unchanged: {0x0A, 0x0B} is
        // converted as {0x0B, 0x0A}.
        byte[] localB = new byte[b.length];
        for (int i = 0; i < b.length; i++){
            localB[i] = b[b.length-1-i];
        }
        return HexUtil.toHex(localB);
    }

    private long countAllBlocks() {
        long total = 0;
        for (FileSettings file : dataFiles) {
            if (systemOnly && (file.tablespaceNo != 0 || file.rfileNo != 1))
                continue;
            total += countFileBlocks(file);
        }
        return total;
    }

    private long countFileBlocks(FileSettings file) {
        try {
            File f = new File(file.name);
            if (!f.exists())
                return 0;
            // file.fileOffset bytes are skipped before dividing. For example, (8,200,192 − 8,192) /
            // 8,192 = 1,000 blocks. A partial trailing block is dropped. A missing file, or a
            // block size of zero, yields 0.
            return (f.length() - file.fileOffset) / file.blockSize;
        } catch (Exception e) {
            // Any exception here is reported as 0 blocks, so a bad entry only lowers the progress
            // totals.
            return 0;
        }
    }

    private void deleteIfExists(File f) {
        // Only a regular file is deleted; a directory with that name is left in place.
        if (f.exists() && f.isFile()) {
            f.delete();
        }
    }

    // ==================== Database Setup ====================

    private Connection openConnection() throws Exception {
        System.setProperty("sqlite.system.durability", "test");
        System.setProperty("sqlite.storage.pageCacheSize", "20000");
        System.setProperty("sqlite.storage.pageSize", "8192");

        // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC");
        // The database file is dbBasePath plus ".db"; a base path of out/scan opens out/scan.db.
        return DriverManager.getConnection("jdbc:sqlite:" + dbBasePath + ".db");
    }

    private void createTables(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // An existing table keeps its schema and is only emptied; the LOB index is created
            // only together with a new table.
            if (!tableExists(conn, "dbr_extent_info")) {
                stmt.execute("create table dbr_extent_info " +
                        "(dataType int, dataobjid bigint, tablespaceNO bigint, " +
                        "rFile int, blockNO bigint, blockCount bigint, rdba varchar(10))");
            } else {
                stmt.execute("DELETE FROM dbr_extent_info");
            }

            if (!tableExists(conn, "dbr_scanned_lob_page")) {
                stmt.execute("create table dbr_scanned_lob_page(lobID varchar(256), " +
                        "pageNO bigint, segObjNO bigint, ts bigint, " +
                        "rFile integer, blockNO bigint, version varchar(128))");
                stmt.execute("create index ind_scanned_lob on dbr_scanned_lob_page" +
                        "(lobID, pageNO, blockNO)");
            } else {
                stmt.execute("DELETE FROM dbr_scanned_lob_page");
            }
            // Needed because auto-commit is off; without it the creation or deletion would stay in
            // the same open transaction as the first inserts.
            conn.commit();
        }
    }

    private boolean tableExists(Connection conn, String tableName) {
        try (Statement stmt = conn.createStatement()) {
            // WHERE 1=0 returns no rows, so the query only checks that the table can be read; any
            // SQLException is taken to mean the table is absent.
            stmt.executeQuery("SELECT 1 FROM " + tableName + " WHERE 1=0");
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    // ==================== Logging ====================

    private void logSummary() {
        // Also runs after a failure, so the figures may be partial; fileCount is 0 when the scan
        // failed.
        log.info("\n=== Scan Complete ===");
        log.info("Total files: {}", result.fileCount);
        log.info("Total blocks: {}", result.totalBlocks);
        log.info("Segment headers: {}", result.segmentHeaders);
        log.info("Data blocks: {}", result.dataBlocks);
        log.info("LOB blocks: {}", result.lobBlocks);
        log.info("Elapsed time: {} ms", result.elapsedMs);
        log.info("Speed: {} blocks/sec",
            String.format("%.2f", result.blocksPerSecond()));
    }

    // ==================== ExtentWriter ====================



    private class ExtentWriter {
        /**
         * ExtentWriter keeps one pending extent run at a time in the state fields below, writes
         * segment and extent lines to the two text files, and queues extent and LOB rows on the
         * prepared statements until commitBatch(); scan() closes the writers and the connection.
         */
        private final BufferedWriter segWriter;
        private final BufferedWriter extentWriter;
        private final PreparedStatement extentStmt;
        private final PreparedStatement lobStmt;
        private final Connection connection;

        // State for block tracking
        private long tablespaceNo;
        /**
         * fileNo is not saved with the run; writeExtent uses its current value, which is why each
         * run is flushed before setFile changes it.
         */
        private long fileNo;
        private int dataType = -1;
        /**
         * −1 means no run is pending; addBlock and flushExtent test dataObjId >= 0 for that.
         */
        private long dataObjId = -1;
        /**
         * Tablespace of the pending run, compared with the current tablespace in addBlock.
         */
        private long ET_tablespaceNo = -1;
        private long blockNo = -1;
        private long blockCount = 0;
        private String rdba = null;

        private int extentCount = 0;
        private int lobCount = 0;
        /**
         * Reused for every record; cleared with setLength(0) before each line is built.
         */
        private final StringBuilder lineBuffer = new StringBuilder(128);

        ExtentWriter(BufferedWriter segWriter, BufferedWriter extentWriter,
                    PreparedStatement extentStmt, PreparedStatement lobStmt,
                    Connection connection) {
            this.segWriter = segWriter;
            this.extentWriter = extentWriter;
            this.extentStmt = extentStmt;
            this.lobStmt = lobStmt;
            this.connection = connection;
        }

        /**
         * Called once per file, before any record for that file is written.
         */
        void setFile(long tablespaceNo, long fileNo) {
            this.tablespaceNo = tablespaceNo;
            this.fileNo = fileNo;
        }

        void writeSegmentRecord(long dataObjNo, long blockNo) {
            try {
                // Each value is wrapped in double quotes and separated by a space, for example
                // "5000" "0" "1" "1234" for object 5000, tablespace 0, file 1, block 1234.
                lineBuffer.setLength(0);
                lineBuffer.append('"').append(dataObjNo).append("\" ");
                lineBuffer.append('"').append(this.tablespaceNo).append("\" ");
                lineBuffer.append('"').append(this.fileNo).append("\" ");
                lineBuffer.append('"').append(blockNo).append("\"\n");

                segWriter.write(lineBuffer.toString());
            } catch (IOException e) {
                // A write failure loses only this line; the scan carries on.
                log.error("Error writing to SEG.dat: {}", e.getMessage());
            }
        }

        void addBlock(int dataType, long dataObjId, long blockNo, String rdba) {
            // A block continues the run when its object id and the current tablespace match the
            // run; block adjacency and dataType are not compared. Blocks 100, 101, 102 of object
            // 5000 followed by block 103 of object 5001 write one extent (start 100, count 3) and
            // start a new run at 103 with count 1.
            if (dataObjId == this.dataObjId && this.tablespaceNo == this.ET_tablespaceNo) {
                // same ET, add ET.blockCount
                this.blockCount++;
            } else {
                //different dataObjID
                if (this.dataObjId >= 0) {
                    writeExtent();
                }

                // reset ET start
                this.dataType = dataType;
                // The new run remembers its first block and that block's rdba; later blocks only
                // raise blockCount.
                this.dataObjId = dataObjId;
                this.ET_tablespaceNo = this.tablespaceNo;
                this.blockNo = blockNo;
                this.blockCount = 1;
                this.rdba = rdba;
            }
        }

        /**
         * Queues the pending run, if any, and clears it so the next addBlock starts a new one;
         * with nothing pending it does nothing.
         */
        void flushExtent() {
            if (this.dataObjId >= 0) {
                writeExtent();
                // reset
                this.dataObjId = -1;
                this.ET_tablespaceNo  = -1;
            }
        }

        private void writeExtent() {
            try {
                // One space-separated line per extent: dataType, object id, tablespace, file,
                // start block, block count and rdba; a null rdba is written as empty text but
                // passed to the database as null.
                lineBuffer.setLength(0);
                lineBuffer.append(this.dataType).append(' ');
                lineBuffer.append(this.dataObjId).append(' ');
                lineBuffer.append(this.ET_tablespaceNo).append(' ');
                lineBuffer.append(this.fileNo).append(' ');
                lineBuffer.append(this.blockNo).append(' ');
                lineBuffer.append(this.blockCount).append(' ');
                lineBuffer.append(this.rdba!=null ? this.rdba : "").append('\n');

                // Write to EXT.dat
                extentWriter.write(lineBuffer.toString());

                // Write to database with batching
                extentStmt.setInt(1, this.dataType);
                extentStmt.setLong(2, this.dataObjId);
                extentStmt.setLong(3, this.ET_tablespaceNo);
                // The rFile parameter is set with setInt, so the file number is narrowed to int.
                extentStmt.setInt(4, (int) this.fileNo);
                extentStmt.setLong(5, this.blockNo);
                extentStmt.setLong(6, this.blockCount);
                extentStmt.setString(7, this.rdba);
                // The row is only queued here and reaches the database in commitBatch(); any
                // failure in the file write or the statement is logged and the scan continues.
                extentStmt.addBatch();
                extentCount++;
            } catch (Exception e) {
                log.error("Error writing extent info: {}", e.getMessage());
            }
        }

        void writeLobRecord(String lobId, long pageNo, long segObjNo,
                           long blockNo, String version) {
            try {
                // One row per LOB page; tablespace and file number come from setFile, the other
                // values from addLobPage.
                lobStmt.setString(1, lobId);
                lobStmt.setLong(2, pageNo);
                lobStmt.setLong(3, segObjNo);
                lobStmt.setLong(4, this.tablespaceNo);
                lobStmt.setInt(5, (int) this.fileNo);
                lobStmt.setLong(6, blockNo);
                lobStmt.setString(7, version);
                lobStmt.addBatch();
                lobCount++;
            } catch (SQLException e) {
                log.error("Error writing LOB info: {}", e.getMessage());
            }
        }

        /**
         * Executes each statement's queued rows only when some exist, then commits and flushes
         * both text files; each counter resets only after its batch executed without error.
         */
        void commitBatch() {
            try {
                if (extentCount > 0) {
                    extentStmt.executeBatch();
                    extentCount = 0;
                }
                if (lobCount > 0) {
                    lobStmt.executeBatch();
                    lobCount = 0;
                }
                connection.commit();
                this.extentWriter.flush();
                this.segWriter.flush();
            } catch (Exception e) {
                // Errors are logged and not rethrown, so the scan goes on; the queue counters stay
                // as they were.
                log.error("Error committing batch: {}", e.getMessage());
            }
        }

        /**
         * Called once after the last file: closes any open run and commits what remains.
         */
        void finish() {
            flushExtent();
            commitBatch();
            try {
                segWriter.flush();
                this.extentWriter.flush();
            } catch (IOException e) {
                log.error("Error flushing writers: {}", e.getMessage());
            }
        }
    }
}
