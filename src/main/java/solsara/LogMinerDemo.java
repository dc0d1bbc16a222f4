/*
 * Command-line driver that mines an Oracle redo log through LogMinerSession and prints sections of
 * results, or builds a SQLite dictionary instead. main turns the arguments into a
 * CommandLineOptions through parseOptions, which updates one LogMinerOptions as each flag is read.
 * It then picks exactly one demo method by a fixed precedence. Each demo opens a session with
 * try-with-resources, prints through shared helper methods that read from that session, and closes
 * it when printing ends. Demo output goes to the PrintStream given at construction, while usage
 * text and errors go to the logger.
 */
package solsara;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogMiner Demonstration Program
 * <p>
 * Demonstrates how to use LogMinerSession to parse Oracle Redo logs,
 * store results in SQLite, and query them with SQL.
 */
public class LogMinerDemo {

    /**
     * Used only on the static path, for usage text and errors; demo output never goes here.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LogMinerDemo.class);

    /**
     * Every demo and helper prints here. The no-argument constructor binds it to System.out, and
     * callers can pass another stream to capture the output.
     */
    private final PrintStream out;

    public LogMinerDemo() {
        this(System.out);
    }

    public LogMinerDemo(PrintStream out) {
        this.out = out;
    }

    /**
     * Basic demo: Mine log and query results
     */
    public void runBasicDemo(String redoLogFile) throws Exception {
        // Passes a freshly constructed LogMinerOptions with none of its settings changed.
        runBasicDemo(redoLogFile, new LogMinerOptions());
    }

    public void runBasicDemo(String redoLogFile, LogMinerOptions config) throws Exception {
        out.println("=".repeat(70));
        out.println("LogMiner Basic Demo");
        out.println("=".repeat(70));
        out.println();

        out.println("Mining log file: " + redoLogFile);
        out.println();

        // The session is closed when the block ends, even if a print step throws. The four
        // sections print in this fixed order, each reading from the same open session.
        try (LogMinerSession session = LogMinerSession.openFile(redoLogFile, config)) {
            printStatistics(session);

            printOperationsSummary(session);

            printTablesAffected(session);

            printSampleRecords(session, 10);
        }
    }

    /**
     * SCN filter demo
     */
    public void runScnFilterDemo(String redoLogFile, long scnStart, long scnEnd) throws Exception {
        // The bounds are set on the options here and also passed on separately, because the other
        // overload uses those separate values for its header.
        runScnFilterDemo(redoLogFile, new LogMinerOptions().setStartScn(scnStart).setEndScn(scnEnd), scnStart, scnEnd);
    }

    /**
     * scnStart and scnEnd are used only for the header line. The rows shown are limited by
     * whatever bounds config carries, as set by the one-argument overload or by parseOptions.
     */
    public void runScnFilterDemo(String redoLogFile, LogMinerOptions config, long scnStart, long scnEnd)
            throws Exception {
        out.println("=".repeat(70));
        out.println("LogMiner SCN Filter Demo");
        out.println("SCN Range: " + scnStart + " - " + scnEnd);
        out.println("=".repeat(70));
        out.println();

        try (LogMinerSession session = LogMinerSession.openFile(redoLogFile, config)) {
            printStatistics(session);
            // Prints twenty sample rows, against ten in the basic demo, ordered by SCN.
            printSampleRecords(session, 20);
        }
    }

    /**
     * COMMITTED_DATA_ONLY demo: Query only committed transactions
     */
    public void runCommittedOnlyDemo(String redoLogFile) throws Exception {
        // Turns on committed-only mode plus redo and undo SQL generation in one chained builder
        // call.
        runCommittedOnlyDemo(redoLogFile,
                new LogMinerOptions().setCommittedDataOnly(true).setGenerateRedoSql(true).setGenerateUndoSql(true));
    }

    public void runCommittedOnlyDemo(String redoLogFile, LogMinerOptions config) throws Exception {
        out.println("=".repeat(70));
        out.println("LogMiner COMMITTED_DATA_ONLY Demo");
        out.println("=".repeat(70));
        out.println();

        try (LogMinerSession session = LogMinerSession.openFile(redoLogFile, config)) {
            printStatistics(session);

            out.println("\nCommitted Transactions:");
            out.println("-".repeat(50));

            // Only COMMIT rows are read (they carry the transaction's START_SCN), grouped to one
            // line per XID and ordered by the highest COMMIT_SCN in each group.
            String sql = """
                SELECT DISTINCT XID,
                       MIN(START_SCN) as START_SCN,
                       MAX(COMMIT_SCN) as COMMIT_SCN,
                       COUNT(*) as OP_COUNT
                FROM REDO_CONTENTS
                WHERE OPERATION = 'COMMIT'
                GROUP BY XID
                ORDER BY COMMIT_SCN
                """;

            // Per JDBC, getLong returns 0 for an SQL NULL, so a missing START_SCN or COMMIT_SCN
            // prints as 0.
            try (ResultSet rs = session.query(sql)) {
                while (rs.next()) {
                    out.printf("  XID: %-20s  Start SCN: %-12d  Commit SCN: %-12d%n",
                            rs.getString("XID"),
                            rs.getLong("START_SCN"),
                            rs.getLong("COMMIT_SCN"));
                }
            }
        }
    }

    /**
     * SQL_REDO and SQL_UNDO demo
     */
    public void runSqlDemo(String redoLogFile) throws Exception {
        runSqlDemo(redoLogFile, new LogMinerOptions().setGenerateUndoSql(true).setGenerateRedoSql(true));
    }

    public void runSqlDemo(String redoLogFile, LogMinerOptions config) throws Exception {
        out.println("=".repeat(70));
        out.println("LogMiner SQL_REDO/SQL_UNDO Demo");
        out.println("=".repeat(70));
        out.println();

        try (LogMinerSession session = LogMinerSession.openFile(redoLogFile, config)) {
            // Only INSERT, UPDATE and DELETE rows are shown, at most ten, lowest SCN first.
            // SQL_REDO and SQL_UNDO are treated as nullable below.
            String sql = """
                SELECT SCN, OPERATION, TABLE_NAME, SQL_REDO, SQL_UNDO
                FROM REDO_CONTENTS
                WHERE OPERATION IN ('INSERT', 'UPDATE', 'DELETE')
                ORDER BY SCN
                LIMIT 10
                """;

            try (ResultSet rs = session.query(sql)) {
                while (rs.next()) {
                    out.println("-".repeat(60));
                    out.printf("SCN: %d  Operation: %s  Table: %s%n",
                            rs.getLong("SCN"),
                            rs.getString("OPERATION"),
                            rs.getString("TABLE_NAME"));

                    String sqlRedo = rs.getString("SQL_REDO");
                    String sqlUndo = rs.getString("SQL_UNDO");

                    out.println("\nSQL_REDO:");
                    // Continuation lines of multi-line SQL get the same two-space indent as the
                    // first, so a two-line statement prints with both lines indented. A null value
                    // prints the placeholder instead.
                    out.println(sqlRedo != null ? "  " + sqlRedo.replace("\n", "\n  ") : "  (null)");

                    out.println("\nSQL_UNDO:");
                    out.println(sqlUndo != null ? "  " + sqlUndo.replace("\n", "\n  ") : "  (null)");
                    out.println();
                }
            }
        }
    }

    /**
     * Save to persistent SQLite database demo
     */
    public void runPersistentDemo(String redoLogFile, String savePath) throws Exception {
        // Mirrors the --save option in parseOptions: it sets the output database path and turns on
        // raw data storage.
        runPersistentDemo(redoLogFile, new LogMinerOptions().setOutputDatabase(savePath).setStoreRawData(true), savePath);
    }

    public void runPersistentDemo(String redoLogFile, LogMinerOptions config, String savePath)
            throws Exception {
        out.println("=".repeat(70));
        out.println("LogMiner Persistent Storage Demo");
        out.println("Database: " + savePath);
        out.println("=".repeat(70));
        out.println();

        try (LogMinerSession session = LogMinerSession.openFile(redoLogFile, config)) {
            printStatistics(session);

            out.println("\nDatabase file: " + session.getDatabaseName());
            out.println("Database size: " + formatSize(session.getTransactionCount()));
            out.println();
            out.println("Database can be queried later using:");
            out.println("  sqlite3 " + savePath);
            out.println("  SELECT * FROM \"V$LOGMNR_CONTENTS\" LIMIT 10;");
        }
    }

    // === Helper Methods ===

    private void printStatistics(LogMinerSession session) {
        out.println("Mining Statistics:");
        out.println("-".repeat(50));

        // Prints every entry in the map's own iteration order. %,d adds the default locale's
        // grouping separators, so 1234567 prints as 1,234,567 in an English locale.
        for (Map.Entry<String, Long> entry : session.stats().entrySet()) {
            out.printf("  %-25s : %,d%n", entry.getKey(), entry.getValue());
        }
        out.println();
    }

    private void printOperationsSummary(LogMinerSession session) throws SQLException {
        out.println("Operations Summary:");
        out.println("-".repeat(50));

        // Each operation name triggers its own countOperation call, so this section makes one call
        // per name returned by sqlStatements.
        for (String operation : session.sqlStatements()) {
            long count = session.countOperation(operation);
            out.printf("  %-20s : %,d%n", operation, count);
        }
        out.println();
    }

    private void printTablesAffected(LogMinerSession session) throws SQLException {
        out.println("Tables Affected:");
        out.println("-".repeat(50));

        // Each row is read by position as owner, table name and record count. A null name prints
        // as (unknown), while a null count prints as null through %s.
        for (String[] row : session.resultRows()) {
            out.printf("  %-15s.%-30s : %s records%n",
                    row[0] != null ? row[0] : "(unknown)",
                    row[1] != null ? row[1] : "(unknown)",
                    row[2]);
        }
        out.println();
    }

    private void printSampleRecords(LogMinerSession session, int sampleCount) throws SQLException {
        out.println("Sample Records (first " + sampleCount + "):");
        out.println("-".repeat(50));

        // sampleCount is an int, so the formatted LIMIT can only hold a number. With 0, only the
        // header prints.
        String sql = String.format("""
            SELECT SCN, OPERATION, SEG_OWNER, TABLE_NAME, XID, ROW_ID
            FROM REDO_CONTENTS
            ORDER BY SCN
            LIMIT %d
            """, sampleCount);

        try (ResultSet rs = session.query(sql)) {
            out.printf("%-12s %-10s %-15s %-20s %-15s %-20s%n",
                    "SCN", "OPERATION", "OWNER", "TABLE", "XID", "ROW_ID");
            out.println("-".repeat(95));

            while (rs.next()) {
                // SCN is read with getLong, so a NULL SCN prints as 0, and every text column falls
                // back to a dash through valueOrDefault. The widths are minimums: a longer value
                // pushes the later columns to the right.
                out.printf("%-12d %-10s %-15s %-20s %-15s %-20s%n",
                        rs.getLong("SCN"),
                        valueOrDefault(rs.getString("OPERATION"), "-"),
                        valueOrDefault(rs.getString("SEG_OWNER"), "-"),
                        valueOrDefault(rs.getString("TABLE_NAME"), "-"),
                        valueOrDefault(rs.getString("XID"), "-"),
                        valueOrDefault(rs.getString("ROW_ID"), "-"));
            }
        }
        out.println();
    }

    /**
     * Print result set (generic)
     */
    public void printResultSet(ResultSet rs, int maxRows) throws SQLException {
        // JDBC column indexes start at 1, hence the loops from 1 to columnCount. Rows are read
        // from the cursor's current position, so any row the caller already consumed is not
        // printed.
        ResultSetMetaData meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();

        // Print headers
        for (int i = 1; i <= columnCount; i++) {
            out.printf("%-20s ", meta.getColumnName(i));
        }
        out.println();
        // Each column takes 20 padded characters plus one space, so the rule is 21 dashes per
        // column.
        out.println("-".repeat(columnCount * 21));

        // Print data
        int rowCount = 0;
        // The count check is evaluated before rs.next(). When the limit is reached, the cursor stays
        // on the last row printed.
        while (rowCount < maxRows && rs.next()) {
            for (int i = 1; i <= columnCount; i++) {
                String val = rs.getString(i);
                // A value longer than 18 characters becomes its first 15 characters plus three
                // dots, 18 in total, which still fits the 20-wide column. For example, a
                // 25-character value shows characters 1 to 15 followed by "...".
                if (val != null && val.length() > 18) {
                    val = val.substring(0, 15) + "...";
                }
                out.printf("%-20s ", val != null ? val : "(null)");
            }
            out.println();
            rowCount++;
        }

        // This note prints only when maxRows rows were printed and more rows remained.
        if (rowCount == maxRows && rs.next()) {
            // With maxRows 0 the loop prints nothing, but the check above still advances the
            // cursor once and prints this note if any row exists. With a negative maxRows, neither
            // rows nor the note print.
            out.println("... (limited to " + maxRows + " rows)");
        }
    }

    private String valueOrDefault(String value, String defaultValue) {
        // Only null is replaced; an empty string passes through and leaves a blank column.
        return value != null ? value : defaultValue;
    }

    private String formatSize(long bytes) {
        // Thresholds are powers of 1024 and results keep one decimal: 1023 gives "1023 B" and 1536
        // gives "1.5 KB". 1024 * 1024 * 1024 still fits in an int, and values of 1073741824 and up
        // reach the GB line.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Main program
     */
    public static void main(String[] args) {
        CommandLineOptions options;
        try {
            // Any parse failure, including NumberFormatException from a bad numeric value, is
            // logged along with the usage text, and the program ends without running a demo.
            options = parseOptions(args);
        } catch (Exception e) {
            LOG.error("Error: {}", e.getMessage());
            printUsage();
            return;
        }
        // null means no arguments were given at all.
        if (options == null) {
            printUsage();
            return;
        }

        LogMinerDemo demo = new LogMinerDemo();

        try {
            // Exactly one mode runs, checked in this order: dictionary build, save,
            // committed-only, SQL, SCN range, basic. All flags still shaped options.config. For
            // example, --sql --save out.db runs only the persistent demo.
            if (options.buildDictionaryOnly) {
                demo.buildDictionary(options.config);
            } else if (options.savePath != null) {
                demo.runPersistentDemo(options.redoLogFile, options.config, options.savePath);
            } else if (options.committedOnly) {
                demo.runCommittedOnlyDemo(options.redoLogFile, options.config);
            } else if (options.showSql) {
                demo.runSqlDemo(options.redoLogFile, options.config);
            } else if (options.scnStart != null && options.scnEnd != null) {
                demo.runScnFilterDemo(options.redoLogFile, options.config, options.scnStart, options.scnEnd);
            } else {
                demo.runBasicDemo(options.redoLogFile, options.config);
            }
        } catch (Exception e) {
            // The error is logged once as a short message and once with its stack trace, and main
            // returns normally either way.
            LOG.error("Error: {}", e.getMessage());
            LOG.error("Unexpected error", e);
        }
    }

    public void buildDictionary(LogMinerOptions config) throws Exception {
        // The printed path is the canonical path returned by SqliteDictionaryBuilder, and any
        // build failure propagates as an exception.
        String dictPath = SqliteDictionaryBuilder.buildDictionary(config.getSystemDataFiles(),
                config.isDictionaryBigEndian(), config.getDictionaryName());
        out.println("Dictionary SQLite database: " + dictPath);
    }

    static CommandLineOptions parseOptions(String[] args) {
        // Returning null instead of throwing tells main to print only the usage text.
        if (args == null || args.length < 1) {
            return null;
        }

        int index = 0;
        // A first argument beginning with -- is read as an option and leaves the redo log file
        // null, which is accepted only with --build-dictionary. Otherwise the first argument is
        // the redo log path and option parsing starts at index 1.
        CommandLineOptions options = args[0].startsWith("--") ? new CommandLineOptions(null) :
                new CommandLineOptions(args[index++]);
        List<String> systemFiles = new ArrayList<>();

        // Options may repeat: single-valued settings keep the last value given, while --system-dbf
        // values accumulate. An option that takes a value moves i past it with ++i.
        for (int i = index; i < args.length; i++) {
            switch (args[i]) {
                case "--build-dictionary":
                    options.buildDictionaryOnly = true;
                    break;
                case "--scn-start":
                    options.scnStart = Long.parseLong(requireOptionValue(args, ++i, "--scn-start"));
                    options.config.setStartScn(options.scnStart);
                    break;
                case "--scn-end":
                    options.scnEnd = Long.parseLong(requireOptionValue(args, ++i, "--scn-end"));
                    options.config.setEndScn(options.scnEnd);
                    break;
                case "--committed-only":
                    options.committedOnly = true;
                    options.config.setCommittedDataOnly(true);
                    break;
                case "--all-records":
                    // Clears the config flag, so whichever of --committed-only and --all-records
                    // comes last decides it. The committedOnly field that main reads is not
                    // touched here.
                    options.config.setCommittedDataOnly(false);
                    break;
                case "--sql":
                    options.showSql = true;
                    break;
                case "--save":
                    options.savePath = requireOptionValue(args, ++i, "--save");
                    options.config.setOutputDatabase(options.savePath);
                    // Saving turns raw data storage on whether or not --store-raw-data was also
                    // given.
                    options.config.setStoreRawData(true);
                    break;
                case "--dictionary":
                    options.config.setDictionaryPath(requireOptionValue(args, ++i, "--dictionary"));
                    break;
                case "--system-dbf":
                    addSystemFiles(systemFiles, requireOptionValue(args, ++i, "--system-dbf"));
                    break;
                case "--dict-big-endian":
                    options.config.setDictionaryBigEndian(true);
                    break;
                case "--dict-name":
                    options.config.setDictionaryName(requireOptionValue(args, ++i, "--dict-name"));
                    break;
                case "--ddl-dict-tracking":
                    options.config.setDdlDictTracking(true);
                    break;
                case "--skip-corruption":
                    options.config.setSkipCorruption(true);
                    break;
                case "--include-internal":
                    options.config.setIncludeInternal(true);
                    break;
                case "--store-raw-data":
                    options.config.setStoreRawData(true);
                    break;
                case "--no-undo-sql":
                    options.config.setGenerateUndoSql(false);
                    break;
                case "--no-rowid":
                    options.config.setNoRowId(true);
                    break;
                case "--no-sql-delimiter":
                    options.config.setNoSqlDelimiter(true);
                    break;
                case "--owner":
                    options.config.setOwnerFilter(requireOptionValue(args, ++i, "--owner"));
                    break;
                case "--table":
                    options.config.setTableFilter(requireOptionValue(args, ++i, "--table"));
                    break;
                case "--xid":
                    options.config.setXidFilter(requireOptionValue(args, ++i, "--xid"));
                    break;
                case "--operations":
                    options.config.setOperationsFilter(requireOptionValue(args, ++i, "--operations"));
                    break;
                case "--max-sql-length":
                    // Integer.parseInt accepts decimal only here, unlike --db-version below.
                    options.config.setMaxSqlLength(Integer.parseInt(requireOptionValue(args, ++i, "--max-sql-length")));
                    break;
                case "--db-version":
                    // Integer.decode also accepts hex with a 0x, 0X or # prefix and octal with a
                    // leading 0, so 0x10 gives 16.
                    options.config.setDbVersion(Integer.decode(requireOptionValue(args, ++i, "--db-version")));
                    break;
                default:
                    // Any unrecognized token is rejected, including a second positional argument.
                    throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }

        // Set only when --system-dbf yielded at least one non-blank path; otherwise config keeps
        // its own value.
        if (!systemFiles.isEmpty()) {
            options.config.setSystemDataFiles(systemFiles.toArray(String[]::new));
        }

        // These checks run after every option is read, so --build-dictionary and --system-dbf may
        // appear in either order.
        if (options.buildDictionaryOnly && options.config.getSystemDataFiles().length == 0) {
            throw new IllegalArgumentException("--build-dictionary requires --system-dbf");
        }
        if (!options.buildDictionaryOnly && (options.redoLogFile == null || options.redoLogFile.isBlank())) {
            throw new IllegalArgumentException("Missing redo log file");
        }

        return options;
    }

    private static String requireOptionValue(String[] args, int index, String optionName) {
        // A following token that begins with -- counts as a missing value, so no option can take a
        // value starting with --. A single leading dash, as in -5, is still accepted.
        if (index >= args.length || args[index].startsWith("--")) {
            throw new IllegalArgumentException("Missing value for " + optionName);
        }
        return args[index];
    }

    private static void addSystemFiles(List<String> systemFiles, String value) {
        // Splits on commas, trims each piece and drops blank ones, so ' A.DBF, ,B.DBF' adds A.DBF
        // and B.DBF.
        for (String entry : value.split(",")) {
            String trimmed = entry.trim();
            if (!trimmed.isEmpty()) {
                systemFiles.add(trimmed);
            }
        }
    }

    private static void printUsage() {
        // Usage goes to the logger at info level, because this static method has no PrintStream.
        LOG.info("Usage: LogMinerDemo <redo_log_file> [options]");
        LOG.info("       LogMinerDemo --build-dictionary --system-dbf <path>[,...] [--dict-name <name>]");
        LOG.info("");
        LOG.info("Options:");
        LOG.info("  --build-dictionary         Build a SQLite dictionary and exit");
        LOG.info("  --scn-start <scn>          Start SCN for filtering");
        LOG.info("  --scn-end <scn>            End SCN for filtering");
        LOG.info("  --committed-only           Only show committed transactions");
        LOG.info("  --all-records              Include uncommitted records");
        LOG.info("  --sql                      Show SQL_REDO and SQL_UNDO");
        LOG.info("  --save <db_path>           Save results to SQLite database");
        LOG.info("  --dictionary <db_path>     Use an existing SolsaRa SQLite dictionary");
        LOG.info("  --system-dbf <path>[,...]  Build dictionary from SYSTEM DBF file(s)");
        LOG.info("  --dict-big-endian          Read SYSTEM DBF files as big-endian");
        LOG.info("  --dict-name <name>         Name generated dictionary artifacts");
        LOG.info("  --ddl-dict-tracking        Apply simple DDL changes to the in-memory dictionary");
        LOG.info("  --store-raw-data           Store LOGMNR$RAW_DATA values");
        LOG.info("  --include-internal         Include internal/readable redo operations");
        LOG.info("  --skip-corruption          Skip corrupt records instead of failing");
        LOG.info("  --owner <schema>           Filter by owner");
        LOG.info("  --table <name>             Filter by table");
        LOG.info("  --xid <usn.slt.sqn>        Filter by transaction id");
        LOG.info("  --operations <list>        Filter operations, e.g. INSERT,UPDATE");
        LOG.info("");
        LOG.info("Examples:");
        LOG.info("  LogMinerDemo /path/to/redo01.log");
        LOG.info("  LogMinerDemo /path/to/redo01.log --dictionary dict.db --sql");
        LOG.info("  LogMinerDemo /path/to/redo01.log --system-dbf SYSTEM01.DBF,SYSTEM02.DBF --save logminer.db");
        LOG.info("  LogMinerDemo --build-dictionary --system-dbf SYSTEM01.DBF,SYSTEM02.DBF --dict-name AUTH_DICT");
    }

    /**
     * Holds the parsed arguments: the mode flags that main reads and the LogMinerOptions that each
     * flag updates as it is parsed. The boxed SCN fields stay null until their option appears,
     * which lets main tell an absent bound from zero.
     */
    static final class CommandLineOptions {
        final String redoLogFile;
        final LogMinerOptions config = new LogMinerOptions();
        Long scnStart;
        Long scnEnd;
        String savePath;
        boolean committedOnly;
        boolean showSql;
        boolean buildDictionaryOnly;

        CommandLineOptions(String redoLogFile) {
            this.redoLogFile = redoLogFile;
        }
    }
}
