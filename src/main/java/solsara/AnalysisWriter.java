/*
 * Writes per-segment scan results to two places: a CRLF text report named
 * scanTables_extentsMode.out under outputDir, and rows in four prefixed tables of the SQLite
 * database dbName.db. initialize() must run before any write method, because it opens the report,
 * the connection and the three prepared insert statements. Autocommit is off, so writeIndexSegment
 * and writeTableAnalysis each end with a commit that makes one batch's rows visible together.
 * writeSegmentHeader only writes text. flush() pushes both outputs without closing them, and
 * close() releases the writer, the statements and the connection.
 */
package solsara;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalysisWriter implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(AnalysisWriter.class);

    private final String outputDir;
    private final String dbName;
    private final String tablePrefix;
    /**
     * These stay null until initialize() sets them, and a failed open can leave some of them null,
     * which is why flush() and close() test for null.
     */
    private BufferedWriter textWriter;
    private Connection connection;
    private PreparedStatement objInfoInsert;
    private PreparedStatement analysisInsert;
    private PreparedStatement colTypeInsert;

    public AnalysisWriter(String outputDir, String dbName, String tablePrefix) {
        this.outputDir = outputDir;
        this.dbName = dbName;
        this.tablePrefix = tablePrefix;
    }

    public void initialize() throws IOException, SQLException {
        String path = outputDir + "/scanTables_extentsMode.out";
        // FileWriter without an append flag truncates an existing report, so each run starts the
        // text output afresh.
        textWriter = new BufferedWriter(new FileWriter(path), 8192);

        openDatabase();
    }

    private void openDatabase() throws SQLException {
        try {
            // The driver class is loaded explicitly, and a missing driver is raised as an
            // SQLException so that database setup fails with a single exception type.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQLite JDBC driver not found", e);
        }
        connection = DriverManager.getConnection("jdbc:sqlite:" + dbName + ".db");
        // With autocommit off, inserts stay pending until createTables, a write method or flush()
        // commits them.
        connection.setAutoCommit(false);

        createTables();
        prepareStatements();
    }

    private void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // Tables are emptied rather than dropped, so an existing table keeps its schema and
            // each run starts with no rows.
            createTableOrClear(stmt, tablePrefix + "_st_obj_info",
                tablePrefix + "_st_obj_info (id bigint, dataobjid bigint, tablespace bigint, rfile bigint, block bigint, tabno int)");

            createTableOrClear(stmt, tablePrefix + "_st_analysis_results",
                tablePrefix + "_st_analysis_results (id bigint, colno int, rowCounter int, maxSize int, " +
                "pctNULL int, stringNice int, numberNice int, dateNice int, timestampNice int, " +
                "timestampWithTZNice int, nstringNice int , clobNice int, blobNice int)");

            createTableOrClear(stmt, tablePrefix + "_st_col_types",
                tablePrefix + "_st_col_types (id bigint, colName int, colType varchar(80) )");

            // This DDL fragment must define id, colCount and col1 upward, because writeSampleData
            // inserts into those named columns.
            createTableOrClear(stmt, tablePrefix + "_st_sample_data",
                tablePrefix + AppConfig.SAMPLE_DATA_TABLE_SQL);

            connection.commit();
        }
    }

    // Empties the table, or creates it when it does not exist yet.
    private void createTableOrClear(Statement stmt, String tableName, String createSql) throws SQLException {
        try {
            // Any SQLException from the DELETE, not only a missing table, leads to the create; if
            // the create also fails, that exception reaches the caller.
            stmt.execute("DELETE FROM " + tableName);
        } catch (SQLException e) {
            stmt.execute("create table " + createSql);
        }
    }

    private void prepareStatements() throws SQLException {
        String objInfoTable = tablePrefix + "_st_obj_info";
        String analysisTable = tablePrefix + "_st_analysis_results";
        String colTypesTable = tablePrefix + "_st_col_types";

        // No column list is given, so the placeholders must follow the CREATE TABLE column order
        // in createTables: six for obj_info, thirteen for analysis_results and three for
        // col_types.
        objInfoInsert = connection.prepareStatement(
            "INSERT INTO " + objInfoTable + " VALUES(?,?,?,?,?,?)");
        analysisInsert = connection.prepareStatement(
            "INSERT INTO " + analysisTable + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
        colTypeInsert = connection.prepareStatement(
            "INSERT INTO " + colTypesTable + " VALUES(?,?,?)");
    }

    public void writeSegmentHeader(long dataObjectId, long file, long block) throws IOException {
        // Writes to the text report only, with no database row and no commit.
        textWriter.write("\r\n\r\nAnalyzing segment: data object id " + dataObjectId
            + " segment header at ( file " + file + " block " + block + ")\r\n");
    }

    public void writeIndexSegment(ScanResult2.ScanBatch batch) throws IOException, SQLException {
        // The object info row is stored for index segments as well as tables, and for a table even
        // when it turns out to be empty.
        insertObjInfo(batch);
        textWriter.write("  This is index segment, no data for table.\r\n\r\n");
        connection.commit();
    }

    public void writeTableAnalysis(ScanResult2.ScanBatch batch) throws IOException, SQLException {
        insertObjInfo(batch);

        // A table with no columns or no rows gets only its object info row and a short note, with
        // no stats, types or samples.
        if (batch.getColumns().isEmpty() || batch.getRowCount() == 0) {
            textWriter.write("  No rows found in this table\r\n\r\n");
            connection.commit();
            return;
        }

        // Stats, types, samples and summary are written in that order, and the single commit at
        // the end makes all rows for this batch visible together.
        writeColumnStats(batch);

        insertColumnTypes(batch);

        writeSampleData(batch);

        textWriter.write("\r\n" + batch.getSummaryText() + "\r\n\r\n");
        connection.commit();
    }

    private void insertObjInfo(ScanResult2.ScanBatch batch) throws SQLException {
        objInfoInsert.setLong(1, batch.getId());
        objInfoInsert.setLong(2, batch.getDataObjectId());
        objInfoInsert.setLong(3, batch.getTablespace());
        objInfoInsert.setLong(4, batch.getRfile());
        objInfoInsert.setLong(5, batch.getBlock());
        objInfoInsert.setInt(6, batch.getTabNo());
        objInfoInsert.addBatch();
        // Executed at once, so each JDBC batch on this statement holds exactly one row.
        objInfoInsert.executeBatch();
    }

    private void writeColumnStats(ScanResult2.ScanBatch batch) throws IOException, SQLException {
        textWriter.write("Col no   Seen count   Max size   PCT NUL   String Nice    NUMBER Nice"
            + "   DATE Nice   Timestamp Nice  Timestamp with time zone Nice  nString Nice\r\n");

        List columns = batch.getColumns();
        int rowCount = batch.getRowCount();

        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo stats = (ColumnInfo) columns.get(i);

            // Columns are numbered from 1 by list position, and the same number keys the
            // analysis_results and col_types rows.
            int colNo = i + 1;

            int pctNull = 0;
            if (rowCount > 0) {
                // The result is truncated to a whole percent: 200 rows with 150 non-null give 50 *
                // 100.0 / 200 = 25, and 3 rows with 2 non-null give 33.
                pctNull = (int) ((rowCount - stats.getNonNullCount()) * 100.0 / rowCount);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(colNo).append("            ");
            // The seen count that is printed and stored is the table's row count, so it is the
            // same for every column.
            sb.append(rowCount).append("            ");
            sb.append(stats.getMaxSize()).append("         ");
            sb.append(pctNull).append("            ");
            sb.append(stats.getStringNice()).append("            ");
            sb.append(stats.getNumberNice()).append("            ");
            sb.append(stats.getDateNice()).append("            ");
            sb.append(stats.getTimestampNice()).append("            ");
            sb.append(stats.getTimestampWithTzNice()).append("            ");
            sb.append(stats.getNstringNice()).append("            ");
            sb.append(stats.getClobNice()).append("            ");
            sb.append(stats.getBlobNice()).append("\r\n");

            textWriter.write(sb.toString());

            // One analysis row per column is queued with addBatch, and one executeBatch after the
            // loop sends them all.
            analysisInsert.setLong(1, batch.getId());
            analysisInsert.setInt(2, colNo);
            analysisInsert.setInt(3, rowCount);
            analysisInsert.setInt(4, stats.getMaxSize());
            analysisInsert.setInt(5, pctNull);
            analysisInsert.setInt(6, stats.getStringNice());
            analysisInsert.setInt(7, stats.getNumberNice());
            analysisInsert.setInt(8, stats.getDateNice());
            analysisInsert.setInt(9, stats.getTimestampNice());
            analysisInsert.setInt(10, stats.getTimestampWithTzNice());
            analysisInsert.setInt(11, stats.getNstringNice());
            analysisInsert.setInt(12, stats.getClobNice());
            analysisInsert.setInt(13, stats.getBlobNice());
            analysisInsert.addBatch();
        }

        analysisInsert.executeBatch();
    }

    private void insertColumnTypes(ScanResult2.ScanBatch batch) throws SQLException {
        List columns = batch.getColumns();

        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo stats = (ColumnInfo) columns.get(i);

            colTypeInsert.setLong(1, batch.getId());
            colTypeInsert.setInt(2, i + 1);
            // The stored type is the name that ColumnInfo.getTypeName gives for the column's type
            // code.
            colTypeInsert.setString(3, ColumnInfo.getTypeName(stats.getColumnType()));
            colTypeInsert.addBatch();
        }

        colTypeInsert.executeBatch();
    }

    private void writeSampleData(ScanResult2.ScanBatch batch) throws IOException, SQLException {
        textWriter.write("\r\nSample data analysis for above table:\r\n");

        List columns = batch.getColumns();
        if (columns.isEmpty()) {
            return;
        }

        // The number of sample rows is the length of the longest sample list: with lists of 3 and
        // 5 values, 5 rows are written and the shorter column is empty in rows 4 and 5.
        int maxValues = 0;
        for (ColumnInfo col : (List<ColumnInfo>) columns) {
            maxValues = Math.max(maxValues, col.getSamples().size());
        }

        String sampleTable = tablePrefix + "_st_sample_data";

        for (int i = 0; i < maxValues; i++) {
            StringBuilder sb = new StringBuilder();
            StringBuilder sbValues = new StringBuilder();
            int colCount = 0;

            for (int j = 0; j < columns.size(); j++) {
                ColumnInfo col = (ColumnInfo) columns.get(j);
                List values = col.getSamples();
                String value = "";
                if (i < values.size()) {
                    ColumnInfo.ValueEntry entry = (ColumnInfo.ValueEntry) values.get(i);
                    value = ValueFormatter.format(entry, col.getColumnType());
                }
                sb.append("|").append(value).append("| ");
                // The report gets the full formatted value, while the database copy is cut to 510
                // characters after the text line is built.
                if (value.length() > 510) {
                    value = value.substring(0, 510);
                }
                if (colCount > 0) {
                    sbValues.append(",");
                }
                // Values are inlined as SQL string literals with single quotes doubled, so it's
                // becomes 'it''s'.
                sbValues.append("'").append(escapeQuotes(value)).append("'");
                colCount++;
            }

            textWriter.write(sb.toString() + "\r\n");

            // colCount equals the number of columns and is at least one here, and the insert names
            // col1 through colCount to match.
            if (colCount > 0) {
                StringBuilder sbInsert = new StringBuilder();
                sbInsert.append("INSERT INTO ").append(sampleTable);
                sbInsert.append(" (id, colCount");
                for (int j = 1; j <= colCount; j++) {
                    sbInsert.append(", col").append(j);
                }
                sbInsert.append(") VALUES (").append(batch.getId());
                sbInsert.append(",").append(colCount);
                sbInsert.append(",").append(sbValues);
                sbInsert.append(")");

                // Each sample row is sent as its own statement and closed right after; it runs
                // inside the open transaction and is committed by writeTableAnalysis.
                try (Statement stmt = connection.createStatement()) {
                    stmt.execute(sbInsert.toString());
                }
            }
        }
    }

    private String escapeQuotes(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("'", "''");
    }

    public void flush() throws IOException, SQLException {
        // Flushes buffered report text and commits pending rows without closing either, so writing
        // can continue afterwards.
        if (textWriter != null) {
            textWriter.flush();
        }
        if (connection != null) {
            connection.commit();
        }
    }

    @Override
    public void close() {
        // The writer, the statement group and the connection are closed in separate try blocks, so
        // an error in one is logged and the next is still closed; within the statement group, an
        // exception ends that group's try.
        try {
            if (textWriter != null) {
                textWriter.flush();
                textWriter.close();
            }
        } catch (IOException e) {
            log.error("Error closing text writer: {}", e.getMessage());
        }

        try {
            if (objInfoInsert != null) {
                objInfoInsert.close();
            }
            if (analysisInsert != null) {
                analysisInsert.close();
            }
            if (colTypeInsert != null) {
                colTypeInsert.close();
            }
        } catch (SQLException e) {
            log.error("Error closing statements: {}", e.getMessage());
        }

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            log.error("Error closing SQLite connection: {}", e.getMessage());
        }
    }
}
