package solsara;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scan jobs of DbRecoverer, for when the dictionary is missing or incomplete. They run over
 * the recoverer's datafiles, data directory and SQLite file:
 * <ul>
 * <li>datafile scan (DatabaseScanner): {@code dbr_extent_info}, {@code dbr_scanned_lob_page},
 * SEG.dat and EXT.dat;</li>
 * <li>extent mode (ExtentScanner): {@code scanTables_extentsMode.out} and the
 * {@code dbr_non_bts_ext_<db>_st_*} tables, from {@code dbr_extent_info};</li>
 * <li>segment-header mode (TableAnalyzer over the headers listed in SEG.dat):
 * {@code scanTables.out} and the same tables;</li>
 * <li>extent lists (TableAnalyzer over {@code dbr_extent_info} or a given block range):
 * {@code scanExtents.out} and the same tables.</li>
 * </ul>
 * TableUnloader and TableRecovery read the {@code _st_obj_info} and {@code _st_col_types} rows
 * back to unload the tables found.
 */
public class TableScanner {

    private static final Logger LOG = LoggerFactory.getLogger(TableScanner.class);

    private final DbRecoverer db;
    /** Lowest data object id scanExtentsFrom starts at when given none. */
    private long scanOffset = 0;
    private boolean scanEnabled = true;

    public TableScanner(DbRecoverer db) {
        this.db = db;
    }

    /** Scans every block of the datafiles (only the SYSTEM file when systemOnly is set). */
    public ScanResult scanWithCallback(boolean systemOnly, ScanCallback callback) {
        DatabaseScanner scanner = new DatabaseScanner(dataFiles(), db.dataDirPath, db.sqlitePath, db.dataDirPath);
        scanner.setBigEndian(db.bigEndian);
        scanner.setListener(callback);
        scanner.setSystemOnly(systemOnly);
        return scanner.scan();
    }

    public void scanDatabase() {
        scanWithCallback(false, new ScanProgressLogger());
    }

    /** Extent mode over every table segment in dbr_extent_info. */
    public void scanTablesFromExtents() {
        scanAtExtent(null);
    }

    /** Extent mode for one data object id, or all when null. */
    public ScanResult2 scanAtExtent(Long dataObjId) {
        if (!scanEnabled) {
            return null;
        }
        return extentScanner(tablePrefix(), false).scan(dataObjId);
    }

    /** Extent mode that also reads rows flagged as deleted; results go to {@code <tableName>_st_*}. */
    public ScanResult2 scanFlagged(String tableName) {
        if (!scanEnabled) {
            return null;
        }
        return extentScanner(tableName, true).scan();
    }

    /** Segment-header mode over every segment header listed in SEG.dat. */
    public void scanTables() {
        scanSegmentAt(null);
    }

    /** Runs the segment-header scan again; the result tables are emptied first. */
    public void rescanTables() {
        scanTables();
    }

    /**
     * Segment-header mode for the segment of one data object id, or all when null: reads each
     * header block named in SEG.dat and analyses the blocks of its extent map, once per table of
     * a cluster.
     */
    public int scanSegmentAt(Long segObjNo) {
        if (!scanEnabled) {
            return 0;
        }
        int segments = 0;
        // SEG.dat comes from the datafile scan; after a dictionary recovery it has not run yet.
        if (!new File(db.dataDirPath + "/SEG.dat").exists()) {
            scanDatabase();
        }
        try (BufferedWriter report = new BufferedWriter(new FileWriter(db.dataDirPath + "/scanTables.out"), 8192);
             BufferedReader seg = new BufferedReader(new FileReader(db.dataDirPath + "/SEG.dat"), 8192);
             TableAnalyzer analyzer = tableAnalyzer()) {
            analyzer.start(report);
            String line;
            while ((line = seg.readLine()) != null) {
                SegmentScanner.Segment s = SegmentScanner.parseSegLine(line);
                if (s == null || (segObjNo != null && s.segmentId != segObjNo)) {
                    continue;
                }
                FileSettings file = findFile(s.tsId, s.rFileNo);
                if (file == null) {
                    LOG.error("SOLSARA: Cannot find data file for TS#{}, rFile#{}", s.tsId, s.rFileNo);
                    continue;
                }
                ByteBuffer header = ByteBuffer.allocate(file.blockSize);
                FileChannel channel = BlockIo.openChannel(file.name, s.startBlock * file.blockSize + file.fileOffset);
                if (BlockIo.readFully(channel, header) != file.blockSize) {
                    LOG.error("SOLSARA: Cannot read segment header at file {} block {}", s.rFileNo, s.startBlock);
                    continue;
                }
                report.write("\r\n\r\nAnalyzing segment: data object id " + s.segmentId
                    + " segment header at ( file " + s.rFileNo + " block " + s.startBlock + ")\r\n");
                analyzer.setIgnoreCase(s.rFileNo == 1024);
                int tables = analyzer.analyzeSegment(header, s.tsId, s.rFileNo, s.startBlock, s.segmentId, 0);
                for (int tabno = 1; tabno < tables; tabno++) {
                    analyzer.analyzeSegment(header, s.tsId, s.rFileNo, s.startBlock, s.segmentId, tabno);
                }
                segments++;
            }
            analyzer.flush();
        } catch (Exception e) {
            LOG.error("SOLSARA: Error in segment header scan: {}", e.getMessage());
            LOG.error("Unexpected error", e);
        }
        return segments;
    }

    /**
     * Analyses the extent lists of dbr_extent_info (table data, dataType 1), one object at a time
     * from the given data object id upwards (or from the scan offset when null).
     */
    public int scanExtentsFrom(Long firstDataObjId) {
        if (!scanEnabled) {
            return 0;
        }
        long from = firstDataObjId != null ? firstDataObjId : scanOffset;
        // Read first and analyse after: the analyzer writes to the same SQLite file.
        List<List<Record>> objects = new ArrayList<>();
        List<long[]> keys = new ArrayList<>();
        String sql = "SELECT dataobjid, tablespaceNO, rFile, blockNO, blockCount FROM dbr_extent_info"
            + " WHERE dataType = 1 AND dataobjid >= ? ORDER BY dataobjid ASC, blockNO ASC, rFile ASC";
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.sqlitePath + ".db");
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, from);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (keys.isEmpty() || keys.get(keys.size() - 1)[0] != rs.getLong(1)) {
                        keys.add(new long[] {rs.getLong(1), rs.getLong(2)});
                        objects.add(new ArrayList<>());
                    }
                    objects.get(objects.size() - 1).add(extent(rs.getInt(3), rs.getLong(4), rs.getLong(5)));
                }
            }
        } catch (Exception e) {
            LOG.error("SOLSARA: Error reading dbr_extent_info: {}", e.getMessage());
            return 0;
        }
        try (BufferedWriter report = new BufferedWriter(new FileWriter(db.dataDirPath + "/scanExtents.out"), 8192);
             TableAnalyzer analyzer = tableAnalyzer()) {
            analyzer.start(report);
            for (int i = 0; i < objects.size(); i++) {
                analyzeObject(analyzer, report, objects.get(i), keys.get(i)[1], keys.get(i)[0]);
            }
            analyzer.flush();
        } catch (Exception e) {
            LOG.error("SOLSARA: Error in extent scan: {}", e.getMessage());
            LOG.error("Unexpected error", e);
        }
        return objects.size();
    }

    /** Analyses blocks startBlock..endBlock of one file as the rows of data object objId. */
    public void scanTableRange(int rfile, long objId, long startBlock, long endBlock) {
        if (!scanEnabled) {
            return;
        }
        FileSettings file = findFile(-1, rfile);
        if (file == null) {
            LOG.error("SOLSARA: Cannot find data file for rFile#{}", rfile);
            return;
        }
        try (BufferedWriter report = new BufferedWriter(new FileWriter(db.dataDirPath + "/scanExtents.out"), 8192);
             TableAnalyzer analyzer = tableAnalyzer()) {
            analyzer.start(report);
            List<Record> extents = new ArrayList<>();
            extents.add(extent(rfile, startBlock, endBlock - startBlock + 1));
            analyzeObject(analyzer, report, extents, file.tablespaceNo, objId);
            analyzer.flush();
        } catch (Exception e) {
            LOG.error("SOLSARA: Error in block range scan: {}", e.getMessage());
            LOG.error("Unexpected error", e);
        }
    }

    /** Object list: the datafile scan. */
    void scanTableNames() {
        scanDatabase();
    }

    /** Column layouts: extent lists of every object. */
    void scanTableColumns() {
        scanExtentsFrom(null);
    }

    /** Column layouts with sample data: the extent-mode report. */
    void scanTableData() {
        scanTablesFromExtents();
    }

    public void setScanOffset(long offset) {
        this.scanOffset = offset;
    }

    @Deprecated
    void setScanEnabled(boolean enabled) {
        this.scanEnabled = enabled;
    }

    private void analyzeObject(TableAnalyzer analyzer, BufferedWriter report, List<Record> extents,
                               long ts, long objId) throws IOException {
        Record first = extents.get(0);
        report.write("\r\n\r\nAnalyzing segment: data object id " + objId
            + " first extent at ( file " + first.state + " block " + first.length + ")\r\n");
        analyzer.setIgnoreCase(first.state == 1024);
        int tables = analyzer.analyzeExtents(extents, ts, first.state, first.length, objId, 0);
        for (int tabno = 1; tabno < tables; tabno++) {
            analyzer.analyzeExtents(extents, ts, first.state, first.length, objId, tabno);
        }
    }

    /** An extent as the tree stores it: state = rfile, length = first block, timestamp = count. */
    private static Record extent(int rfile, long block, long count) {
        Record r = new Record();
        r.state = rfile;
        r.length = block;
        r.timestamp = count;
        return r;
    }

    private ExtentScanner extentScanner(String reportName, boolean includeFlagged) {
        return new ExtentScanner(dataFiles(), db.dataDirPath, db.sqlitePath, reportName)
            .setBigEndian(db.bigEndian)
            .setIncludeFlagged(includeFlagged)
            .setListener(new LoggingScanListener());
    }

    private TableAnalyzer tableAnalyzer() {
        return new TableAnalyzer(dataFiles(), db.sqlitePath, db.currentDbName)
            .setBigEndian(db.bigEndian)
            .setNonBtsExtension(true);
    }

    /** The prefix TableUnloader reads back: dbr_non_bts_ext_ plus the database name. */
    private String tablePrefix() {
        return AppConfig.NON_BTS_EXT_TABLE_NAME + "_" + db.currentDbName;
    }

    /** Exact TS#/rFile# match first, then the first file with the rFile#; ts -1 matches none. */
    private FileSettings findFile(long ts, long rfile) {
        for (FileSettings f : dataFiles()) {
            if (f.tablespaceNo == ts && f.rfileNo == rfile) {
                return f;
            }
        }
        for (FileSettings f : dataFiles()) {
            if (f.rfileNo == rfile) {
                return f;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<FileSettings> dataFiles() {
        return (List<FileSettings>) db.dataFiles;
    }
}
