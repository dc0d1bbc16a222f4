/*
 * Samples rows from the data blocks of one segment and reports per-column statistics, as text on a
 * BufferedWriter and as rows in five SQLite tables. Setters configure it, and start opens the
 * database and clears or creates the tables. Each analyzeSegment or analyzeExtents call resets the
 * per-analysis fields, walks extents and blocks, and feeds rows through RowParser into
 * ColumnCollector. It ends in outputStatistics, which increments analysisId, the key of every row
 * written for that analysis. start has to run first, since outputStatistics writes through the
 * connection it opens.
 */
package solsara;

import com.solsara.DBRConfig;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableAnalyzer implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(TableAnalyzer.class);

    /**
     * Upper bound on rows counted in one analysis, taken from DBRConfig. The extent, block and row
     * loops all stop once rowCount reaches it.
     */
    private final int rowLimit;
    private final List<FileSettings> dataFiles;
    private final String dbPath;
    private final String baseName;

    /**
     * Byte order for the multi-byte reads from the segment header and the block buffer; readName
     * uses single-byte reads and does not depend on it.
     */
    private boolean bigEndian = false;
    private boolean verbose = false;
    private boolean ignoreCase = false;
    /**
     * Adds the dbr_non_bts_ext_ prefix to every table name. It is read only when start opens the
     * connection, so it must be set before that.
     */
    private boolean nonBtsExtension = false;

    private BufferedWriter writer;
    private final RowParser reader;
    /**
     * Reused for every block and reallocated only when a data file's block size differs from its
     * capacity.
     */
    private ByteBuffer blockBuffer;
    /**
     * Cache of the data file last found by locateDataFile. The tablespace and relative file fields
     * hold the last key asked for even when no file matched; currentFile then stays null and the
     * next call searches again.
     */
    private FileSettings currentFile;
    private long currentTablespace = -1;
    private long currentRelFile = -1;
    private String currentPath;
    /**
     * Incremented at the start of outputStatistics, so the first analysis writes id 1. The same
     * value ties together one analysis's rows in all five tables.
     */
    private long analysisId = 0;

    private Connection connection;
    private String objInfoTable;
    private String analysisTable;
    private String colTypesTable;
    private String sampleTable;
    private String unknownTable;

    /**
     * Per-analysis results, cleared by reset and filled while blocks are scanned; outputStatistics
     * reads them.
     */
    private List<ColumnInfo> columns;
    private int rowCount;
    private int tableCount;
    private boolean indexSegment;

    /**
     * Segment location and table number of the current analysis, written to the object info table
     * and to the unload statement.
     */
    private long segObjNo;
    private long tablespaceNo;
    private long fileNo;
    private long blockNo;
    private int tabno;

    /**
     * Keeps the file list as given for locateDataFile to search; the row limit is fixed here.
     */
    public TableAnalyzer(List<FileSettings> dataFiles, String dbPath, String baseName) {
        this.dataFiles = dataFiles;
        this.dbPath = dbPath;
        this.baseName = baseName;
        this.rowLimit = DBRConfig.ROW_COUNT_FOR_SCAN_TABLES;
        this.reader = new RowParser();
    }

    public TableAnalyzer setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
        return this;
    }

    public TableAnalyzer setVerbose(boolean verbose) {
        this.verbose = verbose;
        this.reader.setSkipDeleted(verbose);
        return this;
    }

    public TableAnalyzer setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        return this;
    }

    public TableAnalyzer setNonBtsExtension(boolean nonBtsExtension) {
        this.nonBtsExtension = nonBtsExtension;
        return this;
    }

    /**
     * A null writer is accepted: write then drops all report text, and only the database receives
     * results.
     */
    public void start(BufferedWriter writer) throws SQLException {
        this.writer = writer;
        openConnection();
    }

    /**
     * Returns tableCount, the largest table count seen in any scanned data block. With no extents,
     * including an unknown header type, it returns 0 before outputStatistics, so analysisId does
     * not advance and nothing reaches the database.
     */
    public int analyzeSegment(ByteBuffer segHeader, long tablespace, long rFile,
                              long block, long segObjNo, int tabno) {
        reset(segObjNo, tablespace, rFile, block, tabno);
        // Set before readExtents, whose getInt calls use this order for the extent count and the
        // block counts.
        segHeader.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        List<Record> extents = readExtents(segHeader);
        if (extents.isEmpty()) {
            warn("No extents in segment header");
            return 0;
        }

        scanExtents(extents);
        outputStatistics();
        return tableCount;
    }

    /**
     * Same as analyzeSegment for a caller that already has the extents. A null or empty list is
     * warned about and returns 0 without writing statistics.
     */
    public int analyzeExtents(List<Record> extents, long tablespace, long rFile,
                               long block, long segObjNo, int tabno) {
        reset(segObjNo, tablespace, rFile, block, tabno);

        if (extents == null || extents.isEmpty()) {
            warn("Empty extent list");
            return 0;
        }

        scanExtents(extents);
        outputStatistics();
        return tableCount;
    }

    private void reset(long segObjNo, long tablespaceNo, long fileNo, long blockNo, int tabno) {
        this.columns = new ArrayList<>();
        this.rowCount = 0;
        this.tableCount = 0;
        this.indexSegment = false;
        this.segObjNo = segObjNo;
        this.tablespaceNo = tablespaceNo;
        this.fileNo = fileNo;
        this.blockNo = blockNo;
        this.tabno = tabno;
    }

    private List<Record> readExtents(ByteBuffer buffer) {
        List<Record> result = new ArrayList<>();
        // The first header byte selects the layout. For 0x10 the extent count is at offset 92 and
        // entries start at 108; for 0x23 the count is at 264 and entries start at 280. Any other
        // value is logged and yields an empty list.
        int type = buffer.get(0) & 0xFF;

        switch (type) {
            case 0x10:
                readLegacyExtents(buffer, result);
                break;
            case 0x23:
                readNewExtents(buffer, result);
                break;
            default:
                logger.error("SOLSARA: Unknown segment header type: {}", type);
                break;
        }
        return result;
    }

    private void readLegacyExtents(ByteBuffer buffer, List<Record> result) {
        // The count is read unsigned and capped at 100 entries, spaced 8 bytes apart: entry i = 2
        // starts at 108 + 16 = 124.
        long count = buffer.getInt(92) & 0xFFFFFFFFL;
        for (int i = 0; i < count && i < 100; i++) {
            result.add(readExtent(buffer, 108 + i * 8));
        }
    }

    private void readNewExtents(ByteBuffer buffer, List<Record> result) {
        // Same scheme at later offsets: entry i = 2 starts at 280 + 16 = 296.
        long count = buffer.getInt(264) & 0xFFFFFFFFL;
        for (int i = 0; i < count && i < 100; i++) {
            result.add(readExtent(buffer, 280 + i * 8));
        }
    }

    /**
     * The first 4 bytes, read as a hex name, are decoded into state and length, and the next 4
     * bytes go into timestamp as an unsigned int. scanExtent uses these as the relative file
     * number, the first block and the number of blocks.
     */
    private Record readExtent(ByteBuffer buffer, int offset) {
        Record record = new Record();
        String name = readName(buffer, offset);
        record.state = HexUtil.decodeFileNumber(name, ignoreCase);
        record.length = HexUtil.decodeBlockNumber(name, ignoreCase);
        record.timestamp = buffer.getInt(offset + 4) & 0xFFFFFFFFL;
        return record;
    }

    private String readName(ByteBuffer buffer, int offset) {
        byte[] name = new byte[4];
        for (int i = 0; i < name.length; i++) {
            // Bytes are copied in reverse, so the byte at offset + 3 comes first in the hex
            // string, whatever bigEndian is set to.
            name[i] = buffer.get(offset + name.length - 1 - i);
        }
        return HexUtil.toHex(name);
    }

    private void scanExtents(List<Record> extents) {
        // Only the first 10 extents are scanned, and scanning stops after an extent once the row
        // limit is reached.
        int limit = Math.min(extents.size(), 10);
        for (int i = 0; i < limit; i++) {
            scanExtent(extents.get(i));
            if (rowCount >= rowLimit) {
                break;
            }
        }
    }

    /**
     * Each block is read at blockNumber * blockSize + fileOffset, with the product taken in long: block
     * 5 of 8192 bytes with fileOffset 0 starts at 40960. A failed or short read is logged, and the loop
     * moves on to the next block.
     */
    private void scanExtent(Record extent) {
        // An extent whose file cannot be located is skipped whole; locateDataFile has already
        // logged the error.
        if (!locateDataFile(tablespaceNo, extent.state)) {
            return;
        }

        int blockSize = currentFile.blockSize;
        int fileOffset = currentFile.fileOffset;
        ensureBlockBuffer(blockSize);

        // Blocks run from extent.length for extent.timestamp blocks. The loop ends early when
        // rowCount reaches rowLimit, including when analyzeBlock reaches it partway through a
        // block.
        for (long block = 0; block < extent.timestamp && rowCount < rowLimit; block++) {
            long blockNumber = extent.length + block;
            try {
                FileChannel channel = BlockIo.openChannel(currentPath, blockNumber * blockSize + fileOffset);
                // clear makes the full block size available to the read; flip afterwards sets the
                // limit to the bytes read.
                blockBuffer.clear();
                int read = BlockIo.readBlock(channel, blockBuffer);
                // A short read becomes an exception so it reaches the same catch and is logged
                // like any other failure; the block is not analyzed.
                if (read != blockSize) {
                    throw new EOFException("Incomplete block read at block " + blockNumber + ": " + read + "/" + blockSize);
                }
                blockBuffer.flip();
                analyzeBlock(blockBuffer, blockSize);
            } catch (Exception e) {
                logger.error("SOLSARA: Error reading block {} in file {}: {}",
                        blockNumber, extent.state, e.getMessage());
            }
        }
    }

    private void ensureBlockBuffer(int blockSize) {
        // The byte order is set again even when the buffer is reused, because bigEndian can change
        // between analyses.
        if (blockBuffer == null || blockBuffer.capacity() != blockSize) {
            blockBuffer = ByteBuffer.allocate(blockSize);
        }
        blockBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    private void analyzeBlock(ByteBuffer buffer, int blockSize) {
        // A block is analyzed only when byte 0 is 6 and byte 20 is 1. A value of 2 at byte 20
        // marks the whole analysis as an index segment, which outputStatistics reports instead of
        // columns.
        if ((buffer.get(0) & 0xFF) != 6) {
            return;
        }

        int blockType = buffer.get(20) & 0xFF;
        if (blockType == 2) {
            indexSegment = true;
            return;
        }
        if (blockType != 1) {
            return;
        }

        long dataObjId = readDataObjId(buffer);
        // Blocks with a nonzero data object id that differs from segObjNo are skipped; an id of 0
        // is accepted.
        if (dataObjId != 0 && dataObjId != segObjNo) {
            return;
        }

        PageHeader header = readPageHeader(buffer);
        // header.columnCount serves as the number of table entries in the block. tableCount keeps
        // the largest value seen, and rows are parsed only when tabno has an entry.
        if (header.columnCount > tableCount) {
            tableCount = header.columnCount;
        }

        if (tabno < header.columnCount) {
            analyzeRows(buffer, blockSize, header, tabno);
        }
    }

    private long readDataObjId(ByteBuffer buffer) {
        return buffer.getInt(24) & 0xFFFFFFFFL;
    }

    private PageHeader readPageHeader(ByteBuffer buffer) {
        PageHeader header = new PageHeader();
        // A value above 16 at byte 38 adds 8 bytes to the header. The directory length comes from
        // byte 37 or byte 36 depending on byte order, and each directory entry takes 24 bytes.
        boolean hasUnknownHeader = (buffer.get(38) & 0xFF) > 16;
        int dirLen = bigEndian ? (buffer.get(37) & 0xFF) : (buffer.get(36) & 0xFF);
        if (dirLen < 0) {
            dirLen = 0;
        }
        if (dirLen > 255) {
            dirLen = 255;
        }

        // For dirLen 2 without the extra 8 bytes, headerOffset is 44 + 48 = 92 and offsetArray is
        // 106. With columnCount 3, valueArea is 106 + 12 = 118.
        header.headerOffset = 44 + dirLen * 24 + (hasUnknownHeader ? 8 : 0);
        header.columnCount = buffer.get(header.headerOffset + 1) & 0xFF;
        header.rowCount = buffer.getShort(header.headerOffset + 2) & 0xFFFF;
        header.offsetArray = header.headerOffset + 14;
        header.valueArea = header.offsetArray + 4 * header.columnCount;
        return header;
    }

    /**
     * Each table has a 4-byte entry in the offset array. Its first short is the index of the
     * table's first row slot and its second is the number of slots; slot entries are 2 bytes each
     * in the value area.
     */
    private void analyzeRows(ByteBuffer buffer, int blockSize, PageHeader header, int tabno) {
        int offset = header.offsetArray + tabno * 4;
        short initialRows = buffer.getShort(offset);
        short initialRowsAdded = buffer.getShort(offset + 2);
        // A new collector per block still writes into the shared columns list, so columns
        // accumulate across all blocks of the analysis.
        ColumnCollector collector = new ColumnCollector();

        for (int i = 0; i < initialRowsAdded && rowCount < rowLimit; i++) {
            // With valueArea 118, initialRows 0 and i 3, the slot entry is read at 118 + 6 = 124.
            int refOffset = header.valueArea + (initialRows + i) * 2;
            if (refOffset >= buffer.capacity() - 2) {
                break;
            }

            short refValue = buffer.getShort(refOffset);
            // Slots holding 0xFFFF and values below header.rowCount are skipped; the others are
            // row offsets relative to headerOffset.
            if (refValue == (short) 0xFFFF || refValue < header.rowCount) {
                continue;
            }

            int blockOffset = refValue + header.headerOffset;
            if (blockOffset >= blockSize) {
                continue;
            }

            // rowCount is passed as the row index, and a row counts toward rowLimit only when the
            // parser reports at least one column.
            RowParser.RowResult result = reader.parseRow(buffer, blockOffset, blockSize, collector, rowCount, tabno);
            if (result.hasColumns && result.columnCount > 0) {
                rowCount++;
            }
        }
    }

    private boolean locateDataFile(long tablespace, long relativeFile) {
        // A cache hit needs the same key and a file that was found for it last time.
        if (currentTablespace == tablespace && currentRelFile == relativeFile && currentFile != null) {
            return true;
        }

        currentFile = null;
        currentTablespace = tablespace;
        currentRelFile = relativeFile;

        // An exact match on relative file and tablespace comes first. Failing that, the first file
        // with the same relative file number is used, whatever its tablespace.
        for (FileSettings file : dataFiles) {
            if (file.rfileNo == relativeFile && file.tablespaceNo == tablespace) {
                currentFile = file;
                currentPath = file.name;
                return true;
            }
        }
        for (FileSettings file : dataFiles) {
            if (file.rfileNo == relativeFile) {
                currentFile = file;
                currentPath = file.name;
                return true;
            }
        }

        // No match leaves currentFile null, so the next extent with this key searches and logs
        // again.
        logger.error("SOLSARA: Cannot find data file for TS#{}, rFile#{}", tablespace, relativeFile);
        return false;
    }

    private void openConnection() throws SQLException {
        try {
            // Loading the driver class by name turns a missing SQLite driver into an SQLException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQLite JDBC driver not found", e);
        }

        // The database file is dbPath with .db appended; the busy timeout makes SQLite wait up to
        // 30 seconds for a lock.
        connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath + ".db");
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("PRAGMA busy_timeout = 30000");
        }
        // With auto-commit off nothing is stored until a commit, so each output step commits its
        // own writes.
        connection.setAutoCommit(false);
        // Table names are fixed here from nonBtsExtension and baseName, before createTables uses
        // them.
        String prefix = nonBtsExtension ? "dbr_non_bts_ext_" + baseName : baseName;
        objInfoTable = prefix + "_st_obj_info";
        analysisTable = prefix + "_st_analysis_results";
        colTypesTable = prefix + "_st_col_types";
        sampleTable = prefix + "_st_sample_data";
        unknownTable = prefix + "_st_unknown_analysis";
        createTables();
    }

    private void createTables() throws SQLException {
        // Recomputes the same prefix so the create statements match the names set in
        // openConnection.
        String prefix = nonBtsExtension ? "dbr_non_bts_ext_" + baseName : baseName;
        try (Statement stmt = connection.createStatement()) {
            recreateTable(stmt, objInfoTable,
                    "create table " + prefix + "_st_obj_info (id bigint, dataobjid bigint, tablespace bigint, rfile bigint, block bigint, tabno int)");
            recreateTable(stmt, analysisTable,
                    "create table " + prefix + "_st_analysis_results (id bigint, colno int, rowCounter int, maxSize int, pctNULL int, stringNice int, numberNice int, dateNice int, timestampNice int, timestampWithTZNice int, nstringNice int , clobNice int, blobNice int)");
            recreateTable(stmt, colTypesTable,
                    "create table " + prefix + "_st_col_types (id bigint, colName int, colType varchar(80) )");
            recreateTable(stmt, sampleTable,
                    "create table " + prefix + AppConfig.SAMPLE_DATA_TABLE_SQL);
            recreateTable(stmt, unknownTable,
                    "create table " + prefix + "_st_unknown_analysis (id bigint, \"index\" int, colName int, date_analy varchar(100), number_analy varchar(100), string_analy varchar(100), timestamp_analy varchar(100), timestamp_with_tz_analy varchar(100), nstring_analy varchar(100) )");
            connection.commit();
        }
    }

    private void recreateTable(Statement stmt, String table, String createSql) throws SQLException {
        try {
            // An existing table is emptied, so each start discards earlier results. If the DELETE
            // fails, as when the table does not exist, the table is created instead.
            stmt.execute("DELETE FROM " + table);
        } catch (SQLException e) {
            stmt.execute(createSql);
        }
    }

    private void outputStatistics() {
        // Incremented before anything is written, so index and empty segments still get an id and
        // an object info row.
        analysisId++;
        try {
            insertObjInfo();
            // The index check comes first: one index block makes the analysis an index segment
            // even if other blocks yielded rows.
            if (indexSegment) {
                write("  This is index segment, no data for table.\r\n\r\n");
                return;
            }
            if (columns.isEmpty() || rowCount == 0) {
                write("  No rows found in this table\r\n\r\n");
                return;
            }

            for (ColumnInfo column : columns) {
                // Columns are finished before the report and the database rows read them.
                column.finish();
            }

            // More than one table entry in any block means a cluster. Table 0 is reported as the
            // cluster key, and other table numbers as clustered tables.
            boolean clustered = tableCount > 1;
            if (clustered && tabno == 0) {
                write("  Cluster\r\n    Cluster key (tabno = 0)\r\n");
            } else if (clustered) {
                write("\r\n    Analyzing clustered table table# = " + tabno + "\r\n");
            } else {
                write("\r\n");
            }

            analyzeColumns();
            writeUnloadStatement(clustered);
            analyzeSamples();
        } catch (Exception e) {
            logger.error("SOLSARA: Error in outputStatistics: {}", e.getMessage());
            logger.error("Unexpected error", e);
        }
    }

    private void insertObjInfo() throws SQLException {
        String sql = "INSERT INTO " + objInfoTable + " VALUES(?,?,?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, analysisId);
            ps.setLong(2, segObjNo);
            ps.setLong(3, tablespaceNo);
            ps.setLong(4, fileNo);
            ps.setLong(5, blockNo);
            ps.setInt(6, tabno);
            ps.executeUpdate();
            connection.commit();
        }
    }

    private void analyzeColumns() throws Exception {
        write("Col no   Seen count   Max size   PCT NUL   String Nice    NUMBER Nice   DATE Nice   Timestamp Nice  Timestamp with time zone Nice  nString Nice\r\n");

        String sql = "INSERT INTO " + analysisTable + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        String colTypesSql = "INSERT INTO " + colTypesTable + " VALUES(?,?,?)";

        try (PreparedStatement ps = connection.prepareStatement(sql);
             PreparedStatement ctPs = connection.prepareStatement(colTypesSql)) {

            // Column numbers are 1-based, and every column's seen count is the table's rowCount.
            for (int i = 0; i < columns.size(); i++) {
                ColumnInfo column = columns.get(i);
                int colNo = i + 1;
                // Truncated toward zero: 200 rows with getNonNullCount 50 gives 75. Stays 0 when no
                // rows were counted.
                int pctNull = rowCount > 0 ? (int) ((rowCount - column.getNonNullCount()) * 100.0 / rowCount) : 0;

                StringBuilder line = new StringBuilder();
                line.append(colNo).append("            ");
                line.append(rowCount).append("            ");
                line.append(column.getMaxSize()).append("         ");
                line.append(pctNull).append("            ");
                line.append(column.getStringNice()).append("            ");
                line.append(column.getNumberNice()).append("            ");
                line.append(column.getDateNice()).append("            ");
                line.append(column.getTimestampNice()).append("            ");
                line.append(column.getTimestampWithTzNice()).append("            ");
                line.append(column.getNstringNice()).append("            ");
                line.append(column.getClobNice()).append("            ");
                line.append(column.getBlobNice()).append("\r\n");
                // Each column's report line is written before the batches run, so a failing batch
                // leaves the text without its database rows.
                write(line.toString());

                ps.setLong(1, analysisId);
                ps.setInt(2, colNo);
                ps.setInt(3, rowCount);
                ps.setInt(4, column.getMaxSize());
                ps.setInt(5, pctNull);
                ps.setInt(6, column.getStringNice());
                ps.setInt(7, column.getNumberNice());
                ps.setInt(8, column.getDateNice());
                ps.setInt(9, column.getTimestampNice());
                ps.setInt(10, column.getTimestampWithTzNice());
                ps.setInt(11, column.getNstringNice());
                ps.setInt(12, column.getClobNice());
                ps.setInt(13, column.getBlobNice());
                ps.addBatch();

                ctPs.setLong(1, analysisId);
                ctPs.setInt(2, colNo);
                ctPs.setString(3, ColumnInfo.getTypeName(column.getColumnType()));
                ctPs.addBatch();
            }

            // Both batches are committed together after the loop.
            ps.executeBatch();
            ctPs.executeBatch();
            connection.commit();
        }
    }

    private void writeUnloadStatement(boolean clustered) throws IOException {
        StringBuilder sb = new StringBuilder();
        // With segObjNo 77, tablespace 4, file 5, block 130 and one column, the output is UNLOAD
        // TABLE OBJNO77 ( COL1 followed by its type name ) STORAGE ( SEGOBJNO 77 TABLESPACE 4 FILE
        // 5 BLOCK 130 ). A clustered table adds TABNO before SEGOBJNO.
        sb.append("\r\nUNLOAD TABLE OBJNO").append(segObjNo).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(" COL").append(i + 1).append(' ');
            sb.append(ColumnInfo.getTypeName(columns.get(i).getColumnType()));
        }
        sb.append(" ) ");
        if (clustered) {
            sb.append("STORAGE ( TABNO ").append(tabno);
            sb.append(" SEGOBJNO ").append(segObjNo);
        } else {
            sb.append("STORAGE ( SEGOBJNO ").append(segObjNo);
        }
        sb.append(" TABLESPACE ").append(tablespaceNo);
        sb.append(" FILE ").append(fileNo);
        sb.append(" BLOCK ").append(blockNo);
        sb.append(" );\r\n\r\n");
        write(sb.toString());
    }

    private void analyzeSamples() throws Exception {
        write("Sample data analysis for above table:\r\n");
        if (columns.isEmpty()) {
            return;
        }

        // The number of sample rows is the longest sample list of any column. A column lacking a
        // row prints an empty value and stores an empty string for it.
        int sampleCount = 0;
        for (ColumnInfo column : columns) {
            sampleCount = Math.max(sampleCount, column.getSamples().size());
        }

        String sql = "INSERT INTO " + unknownTable + " VALUES(?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int sample = 0; sample < sampleCount; sample++) {
                StringBuilder line = new StringBuilder();
                StringBuilder values = new StringBuilder();
                int sampleCol = 0;

                for (int colNum = 0; colNum < columns.size(); colNum++) {
                    ColumnInfo column = columns.get(colNum);
                    List<ColumnInfo.ValueEntry> list = column.getSamples();
                    String value = "";

                    if (sample < list.size()) {
                        ColumnInfo.ValueEntry entry = list.get(sample);
                        value = ValueFormatter.format(entry, column.getColumnType());
                        // Only samples a column actually has go into the unknown-analysis batch.
                        insertSample(ps, sample, colNum, entry);
                    }

                    line.append("|").append(value).append("| ");
                    // The printed value keeps its full length; the copy for the sample table is
                    // cut to 510 characters and has its quotes doubled.
                    if (value.length() > 510) {
                        value = value.substring(0, 510);
                    }
                    if (sampleCol > 0) {
                        values.append(",");
                    }
                    values.append("'").append(escape(value)).append("'");
                    sampleCol++;
                }

                write(line.toString() + "\r\n");
                // Each sample row is inserted and committed on its own; the unknown-analysis batch
                // runs once after all rows.
                if (sampleCol > 0) {
                    insertSampleRow(sampleCol, values.toString());
                }
            }
            ps.executeBatch();
            connection.commit();
        }
    }

    private void insertSample(PreparedStatement ps, int rowIndex, int colIndex,
                              ColumnInfo.ValueEntry sample) throws SQLException {
        ps.setLong(1, analysisId);
        // Packs row and column into one number: sample 2 of column index 2 gives 2003. Values stay
        // distinct while there are at most 1000 columns.
        ps.setInt(2, rowIndex * 1000 + colIndex + 1);
        ps.setInt(3, colIndex + 1);
        // The same sample is rendered six times with different type codes, one for each analysis
        // column of the unknown table, in its declared order from date to nstring.
        ps.setString(4, sampleValue(sample, 12));
        ps.setString(5, sampleValue(sample, 2));
        ps.setString(6, sampleValue(sample, 1));
        ps.setString(7, sampleValue(sample, 180));
        ps.setString(8, sampleValue(sample, 181));
        ps.setString(9, sampleValue(sample, 10000));
        ps.addBatch();
    }

    private String sampleValue(ColumnInfo.ValueEntry sample, int columnType) {
        String value = ValueFormatter.format(sample, columnType);
        // A null rendering is stored as an empty string; longer values are cut to 510 characters.
        if (value == null) {
            return "";
        }
        return value.length() > 510 ? value.substring(0, 510) : value;
    }

    /**
     * Builds a literal INSERT that names col1 to colN; analyzeSamples passes the values already
     * quoted and escaped.
     */
    private void insertSampleRow(int sampleCol, String values) {
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ").append(sampleTable);
            sql.append(" (id, colCount");
            for (int i = 1; i <= sampleCol; i++) {
                sql.append(", col").append(i);
            }
            sql.append(") VALUES (").append(analysisId);
            sql.append(",").append(sampleCol);
            sql.append(",").append(values);
            sql.append(")");
            try (Statement st = connection.createStatement()) {
                st.execute(sql.toString());
            }
            connection.commit();
        } catch (SQLException e) {
            // Ignore secondary sample table errors; main output has already been written.
        }
    }

    private String escape(String value) {
        if (value == null) {
            return "";
        }
        // Doubling each single quote keeps the value inside its SQL string literal.
        return value.replace("'", "''");
    }

    private void write(String text) throws IOException {
        // Without a writer the text is dropped without error.
        if (writer != null) {
            writer.write(text);
        }
    }

    private void warn(String message) {
        try {
            write("  SOLSARA: Warning: " + message + "\r\n\r\n");
        } catch (IOException e) {
            // The logger is used only when writing the warning to the report fails.
            logger.error("SOLSARA: Warning: {}", message);
        }
    }

    public long getAnalysisId() {
        return analysisId;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getTableCount() {
        return tableCount;
    }

    public void flush() throws IOException, SQLException {
        if (writer != null) {
            writer.flush();
        }
        if (connection != null) {
            connection.commit();
        }
    }

    @Override
    public void close() {
        // The writer is only flushed, not closed, so it stays with the caller that passed it to
        // start.
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException ignored) {
            // Best-effort flush.
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ignored) {
            // Best-effort close.
        }
    }

    /**
     * Block offsets computed by readPageHeader: headerOffset and offsetArray locate the table
     * entries, and valueArea locates the row slots. analyzeRows compares slot values with
     * rowCount.
     */
    private static class PageHeader {
        int headerOffset;
        int offsetArray;
        int valueArea;
        int columnCount;
        int rowCount;
    }

    /**
     * Receives parsed values and grows the column list on demand. Null values are recorded for the
     * row without setting the value length or counting a value.
     */
    private class ColumnCollector implements RowParser.ColumnSink {
        @Override
        public void addColumn(int colNum, int rowIndex, String value, int dataType) {
            ColumnInfo column = rowAt(colNum);
            if (value == null) {
                column.addValue(rowIndex, (String) null);
                return;
            }
            column.setLength(dataType);
            column.countValue();
            // Signature matching runs on the value before it is stored.
            FileSignatureDispatcher.dispatchStringMatches(value, column);
            column.addValue(rowIndex, value);
        }

        @Override
        public void addText(int colNum, int rowIndex, byte[] value, int dataType) {
            ColumnInfo column = rowAt(colNum);
            if (value == null) {
                column.addValue(rowIndex, (byte[]) null);
                return;
            }
            column.setLength(dataType);
            column.countValue();
            FileSignatureDispatcher.dispatchByteMatches(value, column);
            column.addValue(rowIndex, value);
        }

        @Override
        public void addBytes(int colNum, int rowIndex, ByteBuffer buffer, int offset, int length, int dataType) {
            ColumnInfo column = rowAt(colNum);
            // A null buffer or a length of zero or less is recorded as a null value.
            if (buffer == null || length <= 0) {
                column.addValue(rowIndex, (byte[]) null);
                return;
            }
            column.setLength(dataType);
            column.countValue();
            FileSignatureDispatcher.dispatchBufferMatches(buffer, offset, length, column);
            column.addValue(rowIndex, buffer, offset, length);
        }

        /**
         * Grows the list up to the requested index: colNum 3 with one column present adds columns
         * 1, 2 and 3, each built with its own index.
         */
        private ColumnInfo rowAt(int colNum) {
            while (columns.size() <= colNum) {
                columns.add(new ColumnInfo(columns.size()));
            }
            return columns.get(colNum);
        }
    }
}
