/*
 * Builds a DDL script for one schema from dictionary rows cached in a SQLite file. exportDdl first
 * runs loadAdditionalTables on its own connection. That method refills each DICTIONARY_TABLES
 * table that is missing or empty, and also dbr_user when it lacks canonical columns, through
 * exportDictionaryTable. exportDdl then opens the shared conn and stmt, resolves schemaUserId,
 * adds lookup indexes and writes a header. Each selected section then goes through exportSection,
 * which routes base keys to dispatchBaseSection and extra keys to dispatchExtraSection. Every
 * section writer reads schemaUserId and the shared connection, so the id lookup must come first; a
 * failed section is written as a warning and later sections still run.
 */
package solsara;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schema DDL exporter that generates Oracle-compatible DDL from SQLite dictionary data.
 */
public class SchemaDdlExporter {
    private static final Logger log = LoggerFactory.getLogger(SchemaDdlExporter.class);

    /** Section key to display label mapping */
    private final HashMap<String, String> sectionLabels = new HashMap<>(16);

    private String schemaName = null;
    /**
     * Connection opened by exportDdl for the second phase and used by every section writer;
     * recoverStatement reopens it when it is null or closed after a failed section.
     */
    private Connection conn = null;
    /**
     * Shared statement for the main section queries. Running a new query on a JDBC Statement
     * closes the result set it returned before. For that reason, writers that loop over rows and
     * then query again either collect their rows first or open a separate Statement from conn.
     */
    private Statement stmt = null;

    /**
     * Assigned by exportDdl just before the file is opened and null until then, so
     * getCanonicalOutputPath needs a run that got that far.
     */
    private String outputPath = null;
    /**
     * Base section keys, run in list order before any extra key; a key that no case in
     * dispatchBaseSection matches produces only the section markers.
     */
    private List<String> baseSections = null;
    /**
     * Extra section keys, run after all base keys; dispatchExtraSection produces output only for
     * view and trigger.
     */
    private List<String> extraSections = null;
    /** SQLite database path (input) */
    private String dbPath = null;
    /** Cached user id for current schema */
    private int schemaUserId = -1;
    /** Log lines collected for display, or null */
    private List<String> logLines = null;

    /**
     * Constructor from dbFile path
     * @param dbFile The SQLite database path
     * @param schemaName The schema name to export
     * @param baseSections Base sections selected by user
     * @param extraSections Extra sections selected by user
     */
    public SchemaDdlExporter(String dbFile, String schemaName, List<String> baseSections, List<String> extraSections) {
        // Passes a null log list, so progress messages go only to the logger.
        this(dbFile, schemaName, baseSections, extraSections, null);
    }

    /**
     * Constructor from dbFile path with log lines for logging to UI
     * @param dbFile The SQLite database path
     * @param schemaName The schema name to export
     * @param baseSections Base sections selected by user
     * @param extraSections Extra sections selected by user
     * @param logLines List to append log messages to for UI display
     */
    public SchemaDdlExporter(String dbFile, String schemaName, List<String> baseSections, List<String> extraSections, List<String> logLines) {
        this.dbPath = dbFile;
        // Upper-cased once here. lookupSchemaUserId, the CREATE USER query, the header and the
        // schema-qualified names in constraints and synonyms all use this form. A null schemaName
        // throws NullPointerException at this point.
        this.schemaName = schemaName.toUpperCase();
        this.baseSections = baseSections;
        this.extraSections = extraSections;
        this.logLines = logLines;

        // Keys match the case labels in the dispatch methods. exportSection looks labels up here
        // and falls back to the raw key, so an unlisted key foo is shown as foo in markers and
        // progress lines.
        sectionLabels.put("usertablespace", "User & Tablespace");
        sectionLabels.put("table", "Table");
        sectionLabels.put("index", "Index");
        sectionLabels.put("constraint", "Constraint");
        sectionLabels.put("view", "View");
        sectionLabels.put("sp", "Package & Stored procedure & Function");
        sectionLabels.put("sequence", "Sequence");
        sectionLabels.put("trigger", "Trigger");
        sectionLabels.put("synonyml", "Synonym");
        sectionLabels.put("dblink", "DBLink");
    }

    /** Returns the canonical path of the exported DDL file. */
    public String getCanonicalOutputPath() {
        // Resolves the path fully when possible and returns the absolute path when canonical
        // resolution throws.
        try {
            return new File(this.outputPath).getCanonicalPath();
        } catch (Exception e) {
            return new File(this.outputPath).getAbsolutePath();
        }
    }

    /**
     * Main export method - generates DDL for the schema.
     */
    public boolean exportDdl() {
        // Returns false when the driver class cannot be loaded, when the schema is not found, or
        // when any step outside a section's own queries throws. A section whose queries fail is
        // absorbed by exportSection, so the run still returns true.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (Exception e) {
            log.error("Not find SQLite JDBC driver.");
            log.error("{}", e.getMessage());
            return false;
        }

        // ===== Phase 1: Load additional data dictionary tables to SQLite =====
        logMessage("Step 1: Loading additional dictionary tables to SQLite...\n");
        // Phase one must finish before phase two reads, because it drops and refills the tables
        // the sections query. It only logs its errors, so phase two runs even when some tables
        // stayed empty.
        loadAdditionalTables();

        // ===== Phase 2: Generate DDL =====
        logMessage("Step 2: Generating DDL from SQLite data dictionary...\n");

        BufferedWriter writer = null;
        try {
            // The second phase opens a fresh connection to the same file; loadAdditionalTables has
            // already closed its own connection by this point.
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            stmt = conn.createStatement();

            // Get schema user ID
            schemaUserId = lookupSchemaUserId();
            // -1 is what lookupSchemaUserId returns both when no row matches and when its query
            // fails. Every section filters on this id, so stopping here avoids writing a script
            // whose sections are all empty.
            if (schemaUserId < 0) {
                log.error("Schema {} not found in SQLite database.", schemaName);
                return false;
            }

            // Create indexes for faster queries
            logMessage("  Creating indexes for faster queries...\n");
            // Runs only once the schema is known. The indexes cover the per-object lookups that
            // the sections issue on dbr_obj, dbr_col and the index and constraint tables.
            createIndexes();

            // Output to the exportddl directory
            outputPath = AppConfig.dataDirPath + "exportddl/ddl_" + schemaName + "_" + HexUtil.currentTimestamp() + ".sql";
            File outDir = new File(AppConfig.dataDirPath + "exportddl/");
            // mkdirs creates any missing parent directories; a directory that could not be made
            // shows up as an exception from FileWriter, caught below.
            if (!outDir.exists()) {
                outDir.mkdirs();
            }

            writer = new BufferedWriter(new FileWriter(outputPath), 8 * 1024); // 8KB buffer

            // Write header
            writeHeader(writer);

            // Build ordered list of sections to export
            int totalSelected = baseSections.size() + extraSections.size();
            // One counter spans both loops so progress numbers run from 1 to the total; with 3
            // base and 2 extra keys the lines read [1/5] through [5/5].
            int currentSection = 0;

            // Export in order
            for (int i = 0; i < baseSections.size(); i++) {
                currentSection++;
                // false routes this key to dispatchBaseSection.
                exportSection(baseSections.get(i), false, currentSection, totalSelected, writer);
            }
            for (int i = 0; i < extraSections.size(); i++) {
                currentSection++;
                // true routes this key to dispatchExtraSection.
                exportSection(extraSections.get(i), true, currentSection, totalSelected, writer);
            }

            // The finally block closes again; closing a JDBC connection that is already closed has
            // no effect.
            conn.close();
        } catch (Exception ex) {
            log.error("Exception when export DDL from SQLite: {}", ex.getMessage());
            log.error("Unexpected error", ex);
            return false;
        } finally {
            // The writer is flushed and closed even after an exception, so the sections written
            // before it stay in the file.
            if (writer != null) {
                try { writer.flush(); writer.close(); } catch (Exception e) { }
            }
            try { if (stmt != null) stmt.close(); } catch (Exception e) { }
            try { if (conn != null) conn.close(); } catch (Exception e) { }
        }

        return true;
    }

    /**
     * Write DDL file header comment
     */
    private void writeHeader(BufferedWriter writer) throws Exception {
        // Everything written here is a comment except the closing ALTER SESSION statement. That
        // statement makes the unqualified table, index, view and trigger names written later
        // resolve in the exported schema.
        writer.write("-- ============================================================================");
        writer.newLine();
        writer.write("-- SolsaRa for Oracle DDL Export");
        writer.newLine();
        writer.write("-- Source      : SQLite dictionary cache");
        writer.newLine();
        writer.write("-- Schema      : " + schemaName);
        writer.newLine();
        // The timestamp is taken again here, so it can differ from the one in the file name.
        writer.write("-- Generated At: " + HexUtil.currentTimestamp());
        writer.newLine();
        writer.write("-- Website     : https://www.solsara.com");
        writer.newLine();
        writer.write("-- ============================================================================");
        writer.newLine();
        writer.write("-- Notes");
        writer.newLine();
        writer.write("-- * Export DDL has no row-count license limit.");
        writer.newLine();
        writer.write("-- * Data unload and Data Bridge features may still require an appropriate license.");
        writer.newLine();
        writer.write("-- * This is a best-effort recovery script, not a complete schema clone.");
        writer.newLine();
        writer.write("-- * The output can differ significantly from the original schema. Missing or");
        writer.newLine();
        writer.write("--   incomplete metadata may include, but is not limited to, foreign keys, unique");
        writer.newLine();
        writer.write("--   constraints, check constraints, partition/subpartition definitions, IOT and");
        writer.newLine();
        writer.write("--   cluster details, storage clauses, segment attributes, grants, comments,");
        writer.newLine();
        writer.write("--   statistics, dependency order, and object-specific options.");
        writer.newLine();
        writer.write("-- * This script is generated from recovered dictionary metadata. Review all");
        writer.newLine();
        writer.write("--   generated DDL before running it on a target database.");
        writer.newLine();
        writer.write("-- * A failed section is recorded as a warning and does not stop later sections.");
        writer.newLine();
        writer.write("-- ============================================================================");
        writer.newLine();
        writer.newLine();
        writer.write("ALTER SESSION SET CURRENT_SCHEMA = " + schemaName + ";");
        writer.newLine();
        writer.newLine();
    }

    /**
     * Export a single section with progress reporting.
     */
    private void exportSection(String section, boolean isExtra, int current, int total, BufferedWriter writer) throws Exception {
        // Writes a BEGIN marker and runs the section. On any exception it records a warning inside
        // the file and rebuilds the statement. The finally block always writes a status line and
        // an END marker and flushes, so every section is bracketed even when it fails. An
        // exception thrown by the writer itself while writing the warning or markers still
        // propagates to exportDdl.
        String displayName = sectionLabels.getOrDefault(section, section);
        // No newline here; the finally block appends done or failed with the elapsed milliseconds
        // to complete the same progress line.
        logMessage("  [" + current + "/" + total + "] Exporting " + displayName + "...");
        long startMs = System.currentTimeMillis();

        boolean completed = false;
        writeSectionMarker(writer, "BEGIN", displayName);
        try {
            if (isExtra) {
                dispatchExtraSection(section, writer);
            } else {
                dispatchBaseSection(section, writer);
            }

            completed = true;
        } catch (Exception e) {
            log.error("Exception to export {}: {}", section, e.getMessage());
            log.error("Unexpected error", e);
            writer.newLine();
            writer.write("-- WARNING: Failed to export " + displayName + ".");
            writer.newLine();
            // sanitizeMessage keeps the error on one comment line; a raw newline would start a
            // line without the -- prefix, and that line would be read as SQL.
            writer.write("-- Error: " + sanitizeMessage(e.getMessage()));
            writer.newLine();
            writer.write("-- The export will continue with the next selected section.");
            writer.newLine();
            // A failed query can leave stmt or conn unusable, and every later section depends on
            // them, so both are replaced before the next section starts.
            recoverStatement();
        } finally {
            writer.newLine();
            writer.write("-- Section status: " + (completed ? "completed" : "failed; continued"));
            writer.newLine();
            writeSectionMarker(writer, "END", displayName);
            writer.newLine();
            // Flushing after each section puts finished output on disk before later, possibly
            // long, sections run.
            writer.flush();
            long elapsedMs = System.currentTimeMillis() - startMs;
            if (completed) {
                logMessage(" done (" + elapsedMs + "ms)\n");
            } else {
                logMessage(" failed; continuing (" + elapsedMs + "ms)\n");
            }
        }
    }

    /**
     * Emits a three-line comment banner; prefix BEGIN with label Table gives the middle line --
     * BEGIN SECTION: Table.
     */
    private void writeSectionMarker(BufferedWriter writer, String prefix, String displayName) throws Exception {
        writer.write("-- ============================================================================");
        writer.newLine();
        writer.write("-- " + prefix + " SECTION: " + displayName);
        writer.newLine();
        writer.write("-- ============================================================================");
        writer.newLine();
    }

    /**
     * Closes the old statement and ignores any error doing so. It reopens conn only when that is
     * null or closed, then creates a fresh statement. If reopening fails, the error is logged and
     * stmt still holds the closed statement, so later sections fail and are recorded the same way.
     */
    private void recoverStatement() {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
        }

        try {
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            }
            stmt = conn.createStatement();
        } catch (Exception e) {
            log.error("Failed to recover SQLite statement after DDL section failure: {}", e.getMessage());
        }
    }

    /**
     * Null or blank messages become unknown error. Otherwise each carriage return and line feed is
     * replaced by a space, so a\nb becomes a b and the length is unchanged.
     */
    private static String sanitizeMessage(String message) {
        if (message == null || message.isBlank()) {
            return "unknown error";
        }
        return message.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Look up schema user ID from dbr_user table.
     */
    private int lookupSchemaUserId() {
        // Matches UPPER(dbr_name) against the upper-cased schema name, so a stored name in any
        // case is found, and only the first matching row is read. Any SQL error, such as a missing
        // dbr_user table, is logged and yields -1.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT dbr_user FROM dbr_user WHERE UPPER(dbr_name) = ?")) {
            ps.setString(1, schemaName);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                int result = rs.getInt(1);
                rs.close();
                return result;
            }
            rs.close();
        } catch (Exception e) {
            log.error("Error getting schema user id: {}", e.getMessage());
        }
        return -1;
    }

    // ==================== dispatchBaseSection ====================

    private void dispatchBaseSection(String section, BufferedWriter writer) throws Exception {
        // view and trigger have no case here, so passing them as base keys yields an empty section
        // between the markers.
        switch (section) {
            case "usertablespace":
                exportUsersAndTablespaces(writer);
                break;
            case "table":
                exportTables(writer);
                break;
            case "index":
                exportIndexes(writer);
                break;
            case "constraint":
                exportConstraints(writer);
                break;
            case "sp":
                exportSources(writer);
                break;
            case "sequence":
                exportSequences(writer);
                break;
            case "synonyml":
                exportSynonyms(writer);
                break;
            case "dblink":
                exportDbLinks(writer);
                break;
            default:
                // Unknown section - skip
                break;
        }
    }

    // ==================== dispatchExtraSection ====================

    private void dispatchExtraSection(String section, BufferedWriter writer) throws Exception {
        // Only view and trigger are recognised; any other key leaves the section empty between its
        // markers.
        switch (section) {
            case "view":
                exportViews(writer);
                break;
            case "trigger":
                exportTriggers(writer);
                break;
            default:
                // Unknown section - skip
                break;
        }
    }

    // ==================== exportUsersAndTablespaces ====================

    private void exportUsersAndTablespaces(BufferedWriter writer) throws Exception {
        // Export users
        String userSql = "SELECT dbr_name, dbr_PASSWORD, dbr_SPARE4 FROM dbr_user WHERE dbr_type = 1 AND dbr_name = ?";
        // Unlike lookupSchemaUserId, this compares dbr_name exactly with the upper-cased schema
        // name and also requires dbr_type = 1. A name stored in lower case therefore yields no
        // CREATE USER line.
        try (PreparedStatement userStmt = conn.prepareStatement(userSql)) {
            userStmt.setString(1, schemaName);
            ResultSet rs = userStmt.executeQuery();

            while (rs.next()) {
                String userName = rs.getString(1);
                String password = rs.getString(2);
                String spare4 = rs.getString(3);

                StringBuilder userDdl = new StringBuilder();
                userDdl.append("CREATE USER ").append(userName);

                // Picks the clause in order. A non-empty dbr_SPARE4 gives VALUES made of spare4, a
                // semicolon and the password, so spare4 X with password Y gives 'X;Y' and a null
                // password gives 'X;'. Otherwise a non-empty password alone is used. With neither,
                // a fixed placeholder password is written.
                if (spare4 != null && !spare4.isEmpty()) {
                    userDdl.append(" IDENTIFIED BY VALUES '").append(spare4).append(";").append(password != null ? password : "").append("';");
                } else if (password != null && !password.isEmpty()) {
                    userDdl.append(" IDENTIFIED BY VALUES '").append(password).append("';");
                } else {
                    userDdl.append(" IDENTIFIED BY \"changeme\";");
                }

                writer.write(userDdl.toString());
                writer.newLine();
            }
            rs.close();
        }

        // Try to export tablespaces from dbr_ts if available
        try {
            // dbr_ts is not among the tables phase one loads. When it or its columns are absent,
            // the SQLException becomes a comment line instead of failing the section. DISTINCT
            // drops repeated names, and every tablespace gets the same fixed size and autoextend
            // values.
            ResultSet tsRs = stmt.executeQuery("SELECT DISTINCT name FROM dbr_ts WHERE contents = 0 AND name NOT IN ('SYSTEM', 'SYSAUX', 'USERS', 'UNDOTBS1', 'TEMP')");
            while (tsRs.next()) {
                String tsName = tsRs.getString(1);
                writer.write("CREATE TABLESPACE " + tsName + " DATAFILE SIZE 100M AUTOEXTEND ON NEXT 50M;");
                writer.newLine();
            }
            tsRs.close();
        } catch (SQLException e) {
            writer.write("-- Tablespace information not available in current SQLite dictionary");
            writer.newLine();
        }
    }

    // ==================== exportTables ====================

    private void exportTables(BufferedWriter writer) throws Exception {
        // Selects this owner's objects with dbr_type 2, skipping names that begin with BIN$, in
        // name order.
        String tableSql = "SELECT o.dbr_obj, o.dbr_name FROM dbr_obj o " +
                          "WHERE o.dbr_owner = " + schemaUserId + " AND o.dbr_type = 2 " +
                          "AND o.dbr_name NOT LIKE 'BIN$%' ORDER BY o.dbr_name";

        ResultSet rs = stmt.executeQuery(tableSql);

        // Rows are gathered and the result set closed before any table is written, because
        // exportTable runs its column query on the same stmt, which would close this result set
        // mid-loop.
        List<long[]> objIds = new ArrayList<>();
        List<String> tableNames = new ArrayList<>();
        while (rs.next()) {
            objIds.add(new long[]{rs.getLong(1)});
            tableNames.add(rs.getString(2));
        }
        rs.close();

        for (int i = 0; i < objIds.size(); i++) {
            long objId = objIds.get(i)[0];
            String tableName = tableNames.get(i);
            exportTable(objId, tableName, writer);
            writer.newLine();
        }
    }

    /**
     * Builds one CREATE TABLE from dbr_col rows in dbr_col order. Rows with dbr_col of 0 or less,
     * and names starting with SYS_NC, are left out. A table with no remaining columns still gets
     * its opening line, an empty line and );. The table name is written unquoted, while column
     * names pass through quoteIdentifier.
     */
    private void exportTable(long objId, String tableName, BufferedWriter writer) throws Exception {
        // CREATE TABLE statement
        writer.write("CREATE TABLE " + tableName + " (");
        writer.newLine();

        String colSql = "SELECT c.dbr_name, c.dbr_type, c.dbr_length, c.dbr_precision, c.dbr_scale, " +
                        "c.dbr_null, c.dbr_col, c.dbr_charsetform " +
                        "FROM dbr_col c " +
                        "WHERE c.dbr_obj = " + objId + " " +
                        "AND c.dbr_col > 0 " +
                        "AND c.dbr_name NOT LIKE 'SYS_NC%' " +
                        "ORDER BY c.dbr_col";

        ResultSet rs = stmt.executeQuery(colSql);
        boolean first = true;
        while (rs.next()) {
            String colName = rs.getString(1);
            int colType = rs.getInt(2);
            long colLength = rs.getLong(3);
            int colPrecision = rs.getInt(4);
            int colScale = rs.getInt(5);
            int colNull = rs.getInt(6);
            int charsetForm = rs.getInt(8);

            // A comma and newline go before every column except the first, so the list never ends
            // with a trailing comma.
            if (!first) {
                writer.write(",");
                writer.newLine();
            }
            first = false;

            // Column name and type
            writer.write("    " + quoteIdentifier(colName) + " " + columnTypeSql(colType, colLength, colPrecision, colScale, charsetForm));

            // Nullability: NULL$ is 0 for a nullable column and counts the NOT NULL constraints
            // otherwise.
            if (colNull != 0) {
                writer.write(" NOT NULL");
            }
        }
        rs.close();

        writer.newLine();
        writer.write(");");
        writer.newLine();
        writer.write("/");
        writer.newLine();
    }

    /**
     * Quotes the name when it contains a space or hyphen, or equals an isReservedWord entry in any
     * case. ORDER becomes "ORDER", my col becomes "my col", and EMP_ID stays bare.
     */
    private String quoteIdentifier(String name) {
        if (name.contains(" ") || name.contains("-") || isReservedWord(name)) {
            return "\"" + name + "\"";
        }
        return name;
    }

    /**
     * Case-insensitive linear scan over a fixed list of 22 words; date or Date match as well as
     * DATE.
     */
    private boolean isReservedWord(String name) {
        String[] reservedWords = {"DATE", "NUMBER", "VARCHAR2", "CHAR", "ORDER", "GROUP", "SELECT", "FROM", "WHERE", "TABLE", "INDEX", "CREATE", "DROP", "ALTER", "USER", "LEVEL", "START", "CONNECT", "SIZE", "FILE", "TYPE", "COMMENT"};
        for (String word : reservedWords) {
            if (word.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the stored type code to a column type, with charsetForm 2 choosing the
     * national-character form. For example, type 1 with length 50 gives VARCHAR2(50 BYTE), or
     * NVARCHAR2(50) when charsetForm is 2. Codes not listed fall back to VARCHAR2 with the stored
     * length, or with 4000 when the length is 0 or below.
     */
    private String columnTypeSql(int colType, long length, int precision, int scale, int charsetForm) {
        switch (colType) {
            case 1:  // VARCHAR2
                return charsetForm == 2 ? "NVARCHAR2(" + length + ")" : "VARCHAR2(" + length + " BYTE)";
            case 2:  // NUMBER
                // Precision 0 with scale 0 gives bare NUMBER; precision 10 with scale 0 gives
                // NUMBER(10); precision 10 with scale 2 gives NUMBER(10,2).
                if (precision == 0 && scale == 0) return "NUMBER";
                if (scale == 0) return "NUMBER(" + precision + ")";
                return "NUMBER(" + precision + "," + scale + ")";
            case 12: // DATE
                return "DATE";
            // The timestamp cases put the scale value in parentheses as the fractional-second
            // digits, so scale 6 gives TIMESTAMP(6).
            case 180: // TIMESTAMP
                return "TIMESTAMP(" + scale + ")";
            case 181: // TIMESTAMP WITH TIME ZONE
                return "TIMESTAMP(" + scale + ") WITH TIME ZONE";
            case 231: // TIMESTAMP WITH LOCAL TIME ZONE
                return "TIMESTAMP(" + scale + ") WITH LOCAL TIME ZONE";
            // Interval types take the leading precision from precision and, for day to second, the
            // fractional digits from scale: precision 2 and scale 6 give INTERVAL DAY(2) TO
            // SECOND(6).
            case 182: // INTERVAL YEAR TO MONTH
                return "INTERVAL YEAR(" + precision + ") TO MONTH";
            case 183: // INTERVAL DAY TO SECOND
                return "INTERVAL DAY(" + precision + ") TO SECOND(" + scale + ")";
            case 23: // RAW
                return "RAW(" + length + ")";
            case 69: // ROWID
                return "ROWID";
            case 208: // UROWID
                return "UROWID(" + length + ")";
            case 96: // CHAR
                return charsetForm == 2 ? "NCHAR(" + length + ")" : "CHAR(" + length + " BYTE)";
            case 9:  // VARCHAR
                return charsetForm == 2 ? "NCHAR VARYING(" + length + ")" : "VARCHAR(" + length + ")";
            case 100: // BINARY_FLOAT
                return "BINARY_FLOAT";
            case 101: // BINARY_DOUBLE
                return "BINARY_DOUBLE";
            case 112: // CLOB
                return charsetForm == 2 ? "NCLOB" : "CLOB";
            case 113: // BLOB
                return "BLOB";
            case 114: // BFILE
                return "BFILE";
            case 24: // LONG RAW
                return "LONG RAW";
            case 8:  // LONG
                return "LONG";
            default:
                return "VARCHAR2(" + (length > 0 ? length : 4000) + ")";
        }
    }

    // ==================== exportIndexes ====================

    private void exportIndexes(BufferedWriter writer) throws Exception {
        // Joins dbr_ind to dbr_obj twice: once for the index name and owner filter, once for the
        // base table name, ordered by index name. dbr_ind is not in DICTIONARY_TABLES, so when it
        // is absent the query fails and a single comment line replaces the output.
        String indexSql = "SELECT i.obj, i.bo, o.dbr_name as index_name, i.type, i.property, " +
                          "t.dbr_name as table_name FROM dbr_ind i " +
                          "JOIN dbr_obj o ON i.obj = o.dbr_obj " +
                          "JOIN dbr_obj t ON i.bo = t.dbr_obj " +
                          "WHERE o.dbr_owner = " + schemaUserId + " ORDER BY o.dbr_name";

        ResultSet rs;
        try {
            rs = stmt.executeQuery(indexSql);
        } catch (SQLException e) {
            writer.write("-- Index information requires dbr_ind table. Please load IND$ data first.");
            writer.newLine();
            return;
        }

        while (rs.next()) {
            long objId = rs.getLong(1);
            long boId = rs.getLong(2);
            String indexName = rs.getString(3);
            long property = rs.getLong(5);
            String tableName = rs.getString(6);

            // Bit 0 of property marks uniqueness: property 3 gives 3 & 1 = 1 and a UNIQUE index,
            // while property 2 gives 0 and a plain one.
            boolean isUnique = (property & 1) == 1;

            // loadIndexColumns opens its own Statement, so this result set on stmt stays open
            // while columns are fetched. An index whose columns cannot be resolved is skipped
            // without any output.
            List<String> columns = loadIndexColumns(objId, boId);
            if (columns.isEmpty()) continue;

            StringBuilder ddl = new StringBuilder();
            ddl.append("CREATE ");
            if (isUnique) ddl.append("UNIQUE ");
            ddl.append("INDEX ").append(indexName);
            ddl.append(" ON ").append(tableName);
            ddl.append(" (").append(String.join(", ", columns)).append(");");

            writer.write(ddl.toString());
            writer.newLine();
        }
        rs.close();
    }

    /**
     * Tries the quoted OBJ_, BO_, COL_ and POS_ layout first, then the plain obj, bo, col and pos
     * names. Each variant joins index columns to dbr_col by object and internal column number, in
     * position order. The first variant returning rows wins; one that throws or returns nothing
     * moves on, and an empty list comes back when neither yields rows.
     */
    private List<String> loadIndexColumns(long objId, long boId) {
        List<String> columns = new ArrayList<>();

        // Try uppercase first
        String[] queries = {
            "SELECT c.dbr_name FROM dbr_icol ic JOIN dbr_col c ON ic.\"BO_\" = c.dbr_obj AND ic.\"COL_\" = c.dbr_intcol " +
            "WHERE ic.\"OBJ_\" = " + objId + " ORDER BY ic.\"POS_\"",
            "SELECT c.dbr_name FROM dbr_icol ic JOIN dbr_col c ON ic.bo = c.dbr_obj AND ic.col = c.dbr_intcol " +
            "WHERE ic.obj = " + objId + " ORDER BY ic.pos"
        };

        for (String sql : queries) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery(sql)) {
                    while (rs.next()) {
                        columns.add(rs.getString(1));
                    }
                    // Returning only on a non-empty list lets an empty result from the first
                    // variant fall through to the second.
                    if (!columns.isEmpty()) {
                        return columns;
                    }
                }
            } catch (SQLException e) {
                // Try next
            }
        }

        return columns;
    }

    // ==================== exportConstraints ====================

    private void exportConstraints(BufferedWriter writer) throws Exception {
        // Try uppercase first
        String[] queries = {
            // Uppercase
            "SELECT cd.\"OBJ_\", cd.\"CON_\", cn.NAME, cd.\"TYPE_\" FROM dbr_cdef cd " +
            "JOIN dbr_con cn ON cd.\"CON_\" = cn.\"CON_\" " +
            "JOIN dbr_obj o ON cd.\"OBJ_\" = o.dbr_obj " +
            "WHERE o.dbr_owner = " + schemaUserId + " AND cd.\"TYPE_\" = 2 ORDER BY o.dbr_name",
            // Lowercase
            "SELECT cd.obj, cd.con, cn.name, cd.type FROM dbr_cdef cd " +
            "JOIN dbr_con cn ON cd.con = cn.con " +
            "JOIN dbr_obj o ON cd.obj = o.dbr_obj " +
            "WHERE o.dbr_owner = " + schemaUserId + " AND cd.type = 2 ORDER BY o.dbr_name"
        };

        // Keeps the first query variant that executes, for either the quoted or the lowercase
        // column layout. It selects definitions of type 2 on objects owned by the schema and
        // writes them as primary keys. Unlike loadIndexColumns, a variant that succeeds with zero
        // rows ends the search. When both variants throw, conRs stays null and one comment line is
        // written.
        ResultSet conRs = null;
        for (String sql : queries) {
            try {
                conRs = stmt.executeQuery(sql);
                break;
            } catch (SQLException e) {
                // Try next variant
                continue;
            }
        }

        if (conRs == null) {
            writer.write("-- Constraint information requires dbr_cdef/dbr_con tables. Please load constraint data first.");
            writer.newLine();
            return;
        }

        while (conRs.next()) {
            long objId = conRs.getLong(1);
            long conId = conRs.getLong(2);
            String conName = conRs.getString(3);

            // lookupObjectName and loadConstraintColumns each open their own Statement, so conRs
            // on stmt stays usable. A constraint whose table name or columns cannot be found is
            // skipped silently.
            String tableName = lookupObjectName(objId);
            if (tableName == null) continue;

            List<String> pkCols = loadConstraintColumns(conId, objId);
            if (pkCols.isEmpty()) continue;

            StringBuilder ddl = new StringBuilder();
            // Unlike the CREATE TABLE output, the table here is schema-qualified. Schema APP,
            // table EMP, constraint PK_EMP and column ID give ALTER TABLE APP.EMP ADD CONSTRAINT
            // PK_EMP PRIMARY KEY (ID);
            ddl.append("ALTER TABLE ").append(schemaName).append(".").append(tableName);
            ddl.append(" ADD CONSTRAINT ").append(conName);
            ddl.append(" PRIMARY KEY (").append(String.join(", ", pkCols)).append(");");

            writer.write(ddl.toString());
            writer.newLine();
        }
        conRs.close();
    }

    /**
     * Returns the dbr_name of the object id, or null when no row exists or the query throws;
     * errors are swallowed so the caller just skips that constraint.
     */
    private String lookupObjectName(long objId) {
        try {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT dbr_name FROM dbr_obj WHERE dbr_obj = " + objId)) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Works like loadIndexColumns. Constraint columns are joined to dbr_col on object and internal
     * column number and ordered by position. The first variant with rows wins, and an empty list
     * means the caller skips the constraint.
     */
    private List<String> loadConstraintColumns(long conId, long objId) {
        List<String> columns = new ArrayList<>();

        String[] queries = {
            "SELECT c.dbr_name FROM dbr_ccol cc JOIN dbr_col c ON cc.\"OBJ_\" = c.dbr_obj AND cc.\"INTCOL_\" = c.dbr_intcol " +
            "WHERE cc.\"CON_\" = " + conId + " ORDER BY cc.\"POS_\"",
            "SELECT c.dbr_name FROM dbr_ccol cc JOIN dbr_col c ON cc.obj = c.dbr_obj AND cc.intcol = c.dbr_intcol " +
            "WHERE cc.con = " + conId + " ORDER BY cc.pos"
        };

        for (String sql : queries) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery(sql)) {
                    while (rs.next()) {
                        columns.add(rs.getString(1));
                    }
                    if (!columns.isEmpty()) {
                        return columns;
                    }
                }
            } catch (SQLException e) {
                // Try next
            }
        }

        return columns;
    }

    // ==================== exportSources ====================

    private void exportSources(BufferedWriter writer) throws Exception {
        // Selects types 7, 8, 9 and 11, which objectTypeName labels PROCEDURE, FUNCTION, PACKAGE
        // and PACKAGE BODY. Ordering by type then name puts all procedures first, then functions,
        // then package specs, then bodies.
        String sql = "SELECT o.dbr_obj, o.dbr_name, o.dbr_type FROM dbr_obj o " +
                     "WHERE o.dbr_owner = " + schemaUserId + " AND o.dbr_type IN (7, 8, 9, 11) " +
                     "ORDER BY o.dbr_type, o.dbr_name";

        ResultSet rs = stmt.executeQuery(sql);

        // Rows are collected and this result set closed first, because each object's source query
        // below also runs on stmt.
        List<long[]> objIds = new ArrayList<>();
        List<String> objNames = new ArrayList<>();
        List<Integer> objTypes = new ArrayList<>();
        while (rs.next()) {
            objIds.add(new long[]{rs.getLong(1)});
            objNames.add(rs.getString(2));
            objTypes.add(rs.getInt(3));
        }
        rs.close();

        String sourceObjCol = null, sourceLineCol = null, sourceTextCol = null;
        try {
            // tableColumnNames returns upper-cased names, so OBJ_ identifies the quoted layout and
            // OBJ the lowercase one. When the table is missing or has neither column, all three
            // names stay null and every object gets a placeholder comment.
            Set<String> sourceColumns = tableColumnNames(conn, "dbr_source");
            if (sourceColumns.contains("OBJ_")) {
                sourceObjCol = "\"OBJ_\"";
                sourceLineCol = "\"LINE\"";
                sourceTextCol = "\"SOURCE\"";
            } else if (sourceColumns.contains("OBJ")) {
                sourceObjCol = "obj";
                sourceLineCol = "line";
                sourceTextCol = "source";
            }
        } catch (SQLException e) {
            // Defaults remain null.
        }

        for (int i = 0; i < objIds.size(); i++) {
            long objId = objIds.get(i)[0];
            String objName = objNames.get(i);
            String objTypeName = objectTypeName(objTypes.get(i));

            if (sourceObjCol == null) {
                writer.write("-- " + objTypeName + " " + objName + ": dbr_source table not available");
                writer.newLine();
                continue;
            }

            try {
                String srcSql = "SELECT " + sourceTextCol + " FROM dbr_source WHERE " + sourceObjCol + " = " + objId + " ORDER BY " + sourceLineCol;
                ResultSet srcRs = stmt.executeQuery(srcSql);
                boolean first = true;
                boolean hasSource = false;
                while (srcRs.next()) {
                    // CREATE OR REPLACE is written once, just before the first stored line, so the
                    // statement reads that prefix followed directly by the stored text.
                    if (first) {
                        writer.write("CREATE OR REPLACE ");
                        first = false;
                        hasSource = true;
                    }
                    String line = srcRs.getString(1);
                    // Lines are written as stored, with no separator added, so line breaks in the
                    // output come only from the stored text; null lines are skipped.
                    if (line != null) {
                        writer.write(line);
                    }
                }
                srcRs.close();
                // An object with no source rows gets a comment instead of a bare CREATE OR
                // REPLACE.
                if (hasSource) {
                    writer.write("/");
                    writer.newLine();
                    writer.newLine();
                } else {
                    writer.write("-- " + objTypeName + " " + objName + ": source code not available in SQLite dictionary");
                    writer.newLine();
                }
            } catch (SQLException e) {
                writer.write("-- " + objTypeName + " " + objName + ": dbr_source table not available");
                writer.newLine();
            }
        }
    }

    /**
     * Any code outside the listed cases is labelled UNKNOWN.
     */
    private String objectTypeName(int type) {
        switch (type) {
            case 7: return "PROCEDURE";
            case 8: return "FUNCTION";
            case 9: return "PACKAGE";
            case 11: return "PACKAGE BODY";
            case 12: return "TRIGGER";
            case 13: return "TYPE";
            case 14: return "TYPE BODY";
            default: return "UNKNOWN";
        }
    }

    // ==================== exportSequences ====================

    private void exportSequences(BufferedWriter writer) throws Exception {
        // Reads only the quoted column layout of dbr_seq. If this query throws, a single comment
        // line replaces the section's output.
        String seqSql = "SELECT o.dbr_name, s.\"INCREMENT$\", s.MINVALUE, s.MAXVALUE, s.\"CYCLE_\", " +
                        "s.\"ORDER$\", s.CACHE, s.HIGHWATER FROM dbr_seq s " +
                        "JOIN dbr_obj o ON s.\"OBJ_\" = o.dbr_obj " +
                        "WHERE o.dbr_owner = " + schemaUserId + " ORDER BY o.dbr_name";

        ResultSet rs;
        try {
            rs = stmt.executeQuery(seqSql);
        } catch (SQLException e) {
            writer.write("-- Sequence information requires dbr_seq table. Please load SEQ$ data first.");
            writer.newLine();
            return;
        }

        while (rs.next()) {
            String seqName = rs.getString(1);
            long increment = rs.getLong(2);
            String minValue = rs.getString(3);
            String maxValue = rs.getString(4);
            int cycle = rs.getInt(5);
            int order = rs.getInt(6);
            long cache = rs.getLong(7);
            // The HIGHWATER column supplies the START WITH value.
            String start = rs.getString(8);

            StringBuilder ddl = new StringBuilder();
            ddl.append("CREATE SEQUENCE ").append(seqName);
            // MINVALUE, MAXVALUE and START WITH are read and copied as text, and each clause is
            // left out when its value is null.
            if (minValue != null) ddl.append(" MINVALUE ").append(minValue);
            if (maxValue != null) ddl.append(" MAXVALUE ").append(maxValue);
            if (start != null) ddl.append(" START WITH ").append(start);
            ddl.append(" INCREMENT BY ").append(increment);
            // Only the value 1 turns on CYCLE or ORDER; any other value, including SQL null, which
            // getInt reads as 0, gives NOCYCLE or NOORDER. Increment 1, cycle 0, order 0 and cache
            // 20 give INCREMENT BY 1 NOCYCLE NOORDER CACHE 20; cache 0 gives NOCACHE.
            ddl.append(cycle == 1 ? " CYCLE" : " NOCYCLE");
            ddl.append(order == 1 ? " ORDER" : " NOORDER");
            if (cache > 0) {
                ddl.append(" CACHE ").append(cache);
            } else {
                ddl.append(" NOCACHE");
            }
            ddl.append(";");

            writer.write(ddl.toString());
            writer.newLine();
        }
        rs.close();
    }

    // ==================== exportSynonyms ====================

    private void exportSynonyms(BufferedWriter writer) throws Exception {
        // Writes one schema-qualified CREATE OR REPLACE SYNONYM per dbr_syn row owned by the
        // schema. The target gets owner plus a dot only when owner is non-empty, and @node only
        // when node is non-empty, so owner APP, name T and node L give APP.T@L.
        String synSql = "SELECT o.dbr_name, s.OWNER, s.NAME, s.NODE FROM dbr_syn s " +
                        "JOIN dbr_obj o ON s.\"OBJ_\" = o.dbr_obj " +
                        "WHERE o.dbr_owner = " + schemaUserId + " ORDER BY o.dbr_name";

        ResultSet rs;
        try {
            rs = stmt.executeQuery(synSql);
        } catch (SQLException e) {
            writer.write("-- Synonym information requires dbr_syn table. Please load SYN$ data first.");
            writer.newLine();
            return;
        }

        while (rs.next()) {
            String synName = rs.getString(1);
            String owner = rs.getString(2);
            String name = rs.getString(3);
            String node = rs.getString(4);

            StringBuilder ddl = new StringBuilder();
            ddl.append("CREATE OR REPLACE SYNONYM ").append(schemaName).append(".").append(synName);
            ddl.append(" FOR ");
            if (owner != null && !owner.isEmpty()) {
                ddl.append(owner).append(".");
            }
            ddl.append(name);

            if (node != null && !node.isEmpty()) {
                ddl.append("@").append(node);
            }
            ddl.append(";");

            writer.write(ddl.toString());
            writer.newLine();
        }
        rs.close();
    }

    // ==================== exportDbLinks ====================

    private void exportDbLinks(BufferedWriter writer) throws Exception {
        // Filters links on the quoted OWNER_ column against schemaUserId. A null password is
        // replaced by the quoted placeholder "password". A null user or host is written as the
        // text null, because StringBuilder appends a null string that way.
        String linkSql = "SELECT l.NAME, l.USERID, l.PASSWORD, l.HOST FROM dbr_link l " +
                         "WHERE l.\"OWNER_\" = " + schemaUserId + " ORDER BY l.NAME";

        ResultSet rs;
        try {
            rs = stmt.executeQuery(linkSql);
        } catch (SQLException e) {
            writer.write("-- DBLink information requires dbr_link table. Please load LINK$ data first.");
            writer.newLine();
            return;
        }

        while (rs.next()) {
            String linkName = rs.getString(1);
            String userId = rs.getString(2);
            String password = rs.getString(3);
            String host = rs.getString(4);

            StringBuilder ddl = new StringBuilder();
            ddl.append("CREATE DATABASE LINK ").append(linkName);
            ddl.append(" CONNECT TO ").append(userId);
            ddl.append(" IDENTIFIED BY ").append(password != null ? password : "\"password\"");
            ddl.append(" USING '").append(host).append("';");

            writer.write(ddl.toString());
            writer.newLine();
        }
        rs.close();
    }

    // ==================== exportViews ====================

    private void exportViews(BufferedWriter writer) throws Exception {
        // Each view becomes CREATE OR REPLACE VIEW name AS, a newline, the stored TEXT, then a
        // slash line; a null text leaves a header with no query body.
        String viewSql = "SELECT o.dbr_name, v.TEXT FROM dbr_view v " +
                         "JOIN dbr_obj o ON v.\"OBJ_\" = o.dbr_obj " +
                         "WHERE o.dbr_owner = " + schemaUserId + " ORDER BY o.dbr_name";

        ResultSet rs;
        try {
            rs = stmt.executeQuery(viewSql);
        } catch (SQLException e) {
            writer.write("-- View information requires dbr_view table. Please load VIEW$ data first.");
            writer.newLine();
            return;
        }

        while (rs.next()) {
            String viewName = rs.getString(1);
            String viewText = rs.getString(2);

            writer.write("CREATE OR REPLACE VIEW " + viewName + " AS ");
            writer.newLine();
            if (viewText != null) {
                writer.write(viewText);
            }
            writer.newLine();
            writer.write("/");
            writer.newLine();
            writer.newLine();
        }
        rs.close();
    }

    // ==================== exportTriggers ====================

    private void exportTriggers(BufferedWriter writer) throws Exception {
        // Left joins fetch the base table name and its owner's name. A trigger whose base object
        // is not found gets a comment instead of DDL, and so does one with none of its insert,
        // update or delete flags equal to 1.
        String triggerSql = "SELECT o.dbr_name, t.\"TYPE_\", t.\"UPDATE$\", t.\"INSERT$\", t.\"DELETE$\", " +
                            "t.REFOLDNAME, t.REFNEWNAME, t.WHENCLAUSE, t.DEFINITION, " +
                            "t.\"ACTION_\", b.dbr_name as table_name, bu.dbr_name as table_owner " +
                            "FROM dbr_trigger t " +
                            "JOIN dbr_obj o ON t.\"OBJ_\" = o.dbr_obj " +
                            "LEFT JOIN dbr_obj b ON t.BASEOBJECT = b.dbr_obj " +
                            "LEFT JOIN dbr_user bu ON b.dbr_owner = bu.dbr_user " +
                            "WHERE o.dbr_owner = " + schemaUserId + " ORDER BY o.dbr_name";

        ResultSet rs;
        try {
            rs = stmt.executeQuery(triggerSql);
        } catch (SQLException e) {
            writer.write("-- Trigger information requires dbr_trigger table. Please load TRIGGER$ data first.");
            writer.newLine();
            return;
        }

        while (rs.next()) {
            String triggerName = rs.getString(1);
            int type = rs.getInt(2);
            int updateEvt = rs.getInt(3);
            int insertEvt = rs.getInt(4);
            int deleteEvt = rs.getInt(5);
            String refOldName = rs.getString(6);
            String refNewName = rs.getString(7);
            String whenClause = rs.getString(8);
            String definition = rs.getString(9);
            String action = rs.getString(10);
            String tableName = rs.getString(11);
            String tableOwner = rs.getString(12);

            if (tableName == null || tableName.isEmpty()) {
                writer.write("-- Trigger " + triggerName + " - base table information not available");
                writer.newLine();
                continue;
            }

            StringBuilder ddl = new StringBuilder();
            ddl.append("CREATE OR REPLACE TRIGGER ").append(triggerName);
            ddl.append("\n");

            // Timing comes from TYPE_: 0 and 1 give BEFORE, 2 and 3 give AFTER, 4 gives INSTEAD
            // OF, and any other value falls back to BEFORE. Types 1 and 3 also add FOR EACH ROW
            // further down.
            switch (type) {
                case 0:  // BEFORE STATEMENT
                    ddl.append("BEFORE ");
                    break;
                case 1:  // BEFORE EACH ROW
                    ddl.append("BEFORE ");
                    break;
                case 2:  // AFTER STATEMENT
                    ddl.append("AFTER ");
                    break;
                case 3:  // AFTER EACH ROW
                    ddl.append("AFTER ");
                    break;
                case 4:  // INSTEAD OF
                    ddl.append("INSTEAD OF ");
                    break;
                default:
                    ddl.append("BEFORE ");
            }

            // Events are joined in the fixed order INSERT, UPDATE, DELETE. Type 3 with insert and
            // update flags on table APP.T gives AFTER INSERT OR UPDATE ON APP.T FOR EACH ROW.
            List<String> events = new ArrayList<>();
            if (insertEvt == 1) events.add("INSERT");
            if (updateEvt == 1) events.add("UPDATE");
            if (deleteEvt == 1) events.add("DELETE");

            if (events.isEmpty()) {
                writer.write("-- Trigger " + triggerName + " - event information not available");
                writer.newLine();
                continue;
            }

            ddl.append(String.join(" OR ", events));
            ddl.append(" ON ");

            if (tableOwner != null && !tableOwner.isEmpty()) {
                ddl.append(tableOwner).append(".");
            }
            ddl.append(tableName);

            // REFERENCING is added when either alias is non-null, with each alias written only
            // when present.
            if (refOldName != null || refNewName != null) {
                ddl.append(" REFERENCING");
                if (refOldName != null) ddl.append(" OLD AS ").append(refOldName);
                if (refNewName != null) ddl.append(" NEW AS ").append(refNewName);
            }

            if (type == 1 || type == 3) {
                ddl.append(" FOR EACH ROW");
            }

            writer.write(ddl.toString());
            writer.newLine();

            // A non-empty WHEN condition goes on its own line, wrapped in parentheses, right after
            // the trigger header.
            if (whenClause != null && !whenClause.isEmpty()) {
                writer.write("WHEN (" + whenClause + ")");
                writer.newLine();
            }

            // ACTION_ text is preferred as the body and DEFINITION is used only when the action is
            // null or empty; when both are empty only the header and slash are written.
            if (action != null && !action.isEmpty()) {
                writer.write(action);
            } else if (definition != null && !definition.isEmpty()) {
                writer.write(definition);
            }

            writer.newLine();
            writer.write("/");
            writer.newLine();
            writer.newLine();
        }
        rs.close();
    }

    // ==================== createIndexes ====================

    private void createIndexes() {
        // Every statement uses IF NOT EXISTS, so a repeat run on the same file creates nothing new
        // and an existing index still counts as a success.
        String[] indexDdls = {
            "CREATE INDEX IF NOT EXISTS idx_obj_solsara_obj ON dbr_obj(dbr_obj)",
            "CREATE INDEX IF NOT EXISTS idx_obj_solsara_owner ON dbr_obj(dbr_owner)",
            "CREATE INDEX IF NOT EXISTS idx_col_solsara_obj ON dbr_col(dbr_obj)",
            "CREATE INDEX IF NOT EXISTS idx_col_solsara_intcol ON dbr_col(dbr_intcol)",
            "CREATE INDEX IF NOT EXISTS idx_syn_obj ON dbr_syn(\"OBJ_\")",
            "CREATE INDEX IF NOT EXISTS idx_view_obj ON dbr_view(\"OBJ_\")",
            "CREATE INDEX IF NOT EXISTS idx_seq_obj ON dbr_seq(\"OBJ_\")",
            "CREATE INDEX IF NOT EXISTS idx_trigger_obj ON dbr_trigger(\"OBJ_\")",
            "CREATE INDEX IF NOT EXISTS idx_source_obj ON dbr_source(\"OBJ_\")",
            "CREATE INDEX IF NOT EXISTS idx_icol_obj ON dbr_icol(\"OBJ_\")",
            "CREATE INDEX IF NOT EXISTS idx_icol_bo ON dbr_icol(\"BO_\")",
            "CREATE INDEX IF NOT EXISTS idx_cdef_obj ON dbr_cdef(\"OBJ_\")",
            "CREATE INDEX IF NOT EXISTS idx_cdef_con ON dbr_cdef(\"CON_\")",
            "CREATE INDEX IF NOT EXISTS idx_ccol_con ON dbr_ccol(\"CON_\")",
            "CREATE INDEX IF NOT EXISTS idx_ccol_obj ON dbr_ccol(\"OBJ_\")",
            "CREATE INDEX IF NOT EXISTS idx_con_con ON dbr_con(\"CON_\")"
        };

        long startMs = System.currentTimeMillis();
        int created = 0;
        // Each index is tried on its own, so a missing table or column skips only that entry. With
        // dbr_trigger absent, 15 of the 16 statements succeed and the log reports 15.
        for (String ddl : indexDdls) {
            try {
                stmt.execute(ddl);
                created++;
            } catch (SQLException e) {
                // Table or column may be missing - ignore
            }
        }
        long elapsedMs = System.currentTimeMillis() - startMs;
        logMessage(" " + created + " indexes checked/created (" + elapsedMs + "ms)\n");
    }

    /**
     * Appends to the UI list when one was given and always writes the same text to the logger at
     * error level.
     */
    private void logMessage(String message) {
        if (logLines != null) {
            logLines.add(message);
        }
        log.error("{}", message);
    }

    // ==================== Phase 1: Load additional tables ====================

    private void loadAdditionalTables() {
        // Uses its own connection with auto-commit off, separate from conn, and walks
        // DICTIONARY_TABLES in order. A failure on one table is logged as FAILED and the loop
        // continues. A failure to open the connection is only logged, and exportDdl carries on
        // regardless.
        Connection localConn = null;
        Statement localStmt = null;

        try {
            localConn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            localConn.setAutoCommit(false);
            localStmt = localConn.createStatement();

            for (String[] table : DICTIONARY_TABLES) {
                String tableKey = table[0];
                String dbrName = table[1];

                try {
                    // dbr_user is converted to canonical column names before counting, so a table
                    // with USER_ and NAME columns is rebuilt in place instead of being reloaded.
                    if ("dbr_user".equals(dbrName)) {
                        ensureCanonicalUserTable(localConn);
                    }

                    // Check if table already exists AND has data
                    boolean tableExists = false;
                    try {
                        // A COUNT query that throws, as for a missing table, is treated like an
                        // empty table; only a table with at least one row counts as present.
                        ResultSet rs = localStmt.executeQuery("SELECT COUNT(*) FROM " + dbrName);
                        if (rs.next()) {
                            tableExists = rs.getInt(1) > 0;
                        }
                        rs.close();
                    } catch (SQLException e) {
                        tableExists = false;
                    }

                    // A table with rows is kept, except dbr_user, which is reloaded when it still
                    // lacks DBR_USER, DBR_NAME or DBR_TYPE after the conversion attempt.
                    if (tableExists && (!"dbr_user".equals(dbrName) || hasCanonicalUserColumns(localConn))) {
                        // Table exists with data, skip reloading
                        logMessage("  " + tableKey + " -> " + dbrName + ": (cached)\n");
                    } else {
                        // Table missing, empty or not canonical, reload
                        try {
                            // The old table is dropped and committed so the refill starts from
                            // nothing; a failed drop is rolled back and the reload is still
                            // attempted.
                            localStmt.execute("DROP TABLE IF EXISTS " + dbrName);
                            localConn.commit();
                        } catch (SQLException e) {
                            try { localConn.rollback(); } catch (Exception ex) { }
                        }

                        // exportDictionaryTable logs its own failures and does not rethrow, so the
                        // loop moves on to the next table either way.
                        exportDictionaryTable(tableKey, dbrName);
                        // A freshly unloaded dbr_user may need converting again, and that change
                        // is committed at once.
                        if ("dbr_user".equals(dbrName)) {
                            ensureCanonicalUserTable(localConn);
                            localConn.commit();
                        }
                    }
                } catch (Exception e) {
                    logMessage("  " + tableKey + " -> " + dbrName + ": FAILED (" + e.getMessage() + ")\n");
                }
            }

            // Commits anything still pending with auto-commit off, such as a dbr_user rebuild done
            // before the row count when the table was then kept.
            localConn.commit();
            logMessage("  Additional tables processing completed.\n\n");

        } catch (Exception e) {
            log.error("Error in loadAdditionalTablesToSqlite: {}", e.getMessage());
        } finally {
            try { if (localStmt != null) localStmt.close(); } catch (Exception e) { }
            try { if (localConn != null) localConn.close(); } catch (Exception e) { }
        }
    }

    /**
     * Case-insensitive match against the first element of each entry, so user$ and USER$ both
     * return true while dbr_user returns false.
     */
    static boolean isDictionaryTable(String tableName) {
        for (String[] table : DICTIONARY_TABLES) {
            if (table[0].equalsIgnoreCase(tableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when dbr_user is absent or lacks USER_ or NAME. Returns true when it already
     * has canonical columns or has just been rebuilt. The rebuild creates dbr_user_canonical from
     * USER_TABLE_DDL and copies each known column through selectColumnOrDefault. It then drops the
     * old table, renames the copy into place and indexes dbr_name.
     */
    static boolean ensureCanonicalUserTable(Connection connection) throws SQLException {
        if (!tableExists(connection, "dbr_user")) {
            return false;
        }
        if (hasCanonicalUserColumns(connection)) {
            return true;
        }

        Set<String> columns = tableColumnNames(connection, "dbr_user");
        if (!columns.contains("USER_") || !columns.contains("NAME")) {
            return false;
        }

        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS dbr_user_canonical");
            // The (?i) flag and \s+ match create table dbr_user in any case and spacing; only the
            // first match is renamed, so the column definitions stay those of the canonical DDL.
            statement.execute(USER_TABLE_DDL.replaceFirst("(?i)create\\s+table\\s+dbr_user",
                "create table dbr_user_canonical"));
            // TYPE_ falls back to 1 and every other missing column to NULL. A source without TYPE_
            // therefore still passes the dbr_type = 1 filter used when writing CREATE USER.
            statement.executeUpdate("INSERT INTO dbr_user_canonical (dbr_user, dbr_name, dbr_type, dbr_PASSWORD, " +
                "dbr_DATATS, dbr_TEMPTS, dbr_CTIME, dbr_PTIME, dbr_EXPTIME, dbr_LTIME, dbr_RESOURCE, " +
                "dbr_AUDIT, dbr_DEFROLE, dbr_DEFGRP, dbr_DEFGRP_SEQ, dbr_ASTATUS, dbr_LCOUNT, " +
                "dbr_DEFSCHCLASS, dbr_EXT_USERNAME, dbr_SPARE1, dbr_SPARE2, dbr_SPARE3, dbr_SPARE4, " +
                "dbr_SPARE5, dbr_SPARE6) SELECT "
                + selectColumnOrDefault(columns, "USER_", "NULL") + ", "
                + selectColumnOrDefault(columns, "NAME", "NULL") + ", "
                + selectColumnOrDefault(columns, "TYPE_", "1") + ", "
                + selectColumnOrDefault(columns, "PASSWORD", "NULL") + ", "
                + selectColumnOrDefault(columns, "DATATS_", "NULL") + ", "
                + selectColumnOrDefault(columns, "TEMPTS_", "NULL") + ", "
                + selectColumnOrDefault(columns, "CTIME", "NULL") + ", "
                + selectColumnOrDefault(columns, "PTIME", "NULL") + ", "
                + selectColumnOrDefault(columns, "EXPTIME", "NULL") + ", "
                + selectColumnOrDefault(columns, "LTIME", "NULL") + ", "
                + selectColumnOrDefault(columns, "RESOURCE$", "NULL") + ", "
                + selectColumnOrDefault(columns, "AUDIT$", "NULL") + ", "
                + selectColumnOrDefault(columns, "DEFROLE", "NULL") + ", "
                + selectColumnOrDefault(columns, "DEFGRP_", "NULL") + ", "
                + selectColumnOrDefault(columns, "DEFGRP_SEQ_", "NULL") + ", "
                + selectColumnOrDefault(columns, "ASTATUS", "NULL") + ", "
                + selectColumnOrDefault(columns, "LCOUNT", "NULL") + ", "
                + selectColumnOrDefault(columns, "DEFSCHCLASS", "NULL") + ", "
                + selectColumnOrDefault(columns, "EXT_USERNAME", "NULL") + ", "
                + selectColumnOrDefault(columns, "SPARE1", "NULL") + ", "
                + selectColumnOrDefault(columns, "SPARE2", "NULL") + ", "
                + selectColumnOrDefault(columns, "SPARE3", "NULL") + ", "
                + selectColumnOrDefault(columns, "SPARE4", "NULL") + ", "
                + selectColumnOrDefault(columns, "SPARE5", "NULL") + ", "
                + selectColumnOrDefault(columns, "SPARE6", "NULL") + " FROM dbr_user");
            // These run on the caller's connection; under loadAdditionalTables auto-commit is off,
            // so the swap becomes permanent at that method's commit.
            statement.execute("DROP TABLE dbr_user");
            statement.execute("ALTER TABLE dbr_user_canonical RENAME TO dbr_user");
            statement.execute("CREATE INDEX IF NOT EXISTS ind_dbr_user ON dbr_user (dbr_name)");
        }
        return true;
    }

    private static boolean hasCanonicalUserColumns(Connection connection) throws SQLException {
        Set<String> columns = tableColumnNames(connection, "dbr_user");
        return columns.contains("DBR_USER") && columns.contains("DBR_NAME")
            && columns.contains("DBR_TYPE");
    }

    /**
     * Checks sqlite_master for an entry of type table with exactly this name, so a view or index
     * with the same name does not count.
     */
    private static boolean tableExists(Connection connection, String tableName) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM sqlite_master "
            + "WHERE type = 'table' AND name = ?")) {
            statement.setString(1, tableName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    private static Set<String> tableColumnNames(Connection connection, String tableName) throws SQLException {
        Set<String> columns = new HashSet<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("PRAGMA table_info("
                 + escapeIdentifier(tableName) + ")")) {
            while (resultSet.next()) {
                String name = resultSet.getString("name");
                if (name != null) {
                    columns.add(name.toUpperCase(Locale.ROOT));
                }
            }
        }
        return columns;
    }

    /**
     * Emits COALESCE of the quoted column and the fallback when the column exists, else the
     * fallback alone. With PASSWORD present it gives COALESCE("PASSWORD", NULL); with TYPE_ absent
     * and fallback 1 it gives 1.
     */
    private static String selectColumnOrDefault(Set<String> columns, String column, String fallback) {
        return columns.contains(column.toUpperCase(Locale.ROOT))
            ? "COALESCE(" + escapeIdentifier(column) + ", " + fallback + ")"
            : fallback;
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b" and
     * stays one SQL identifier.
     */
    private static String escapeIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Canonical dbr_user layout with dbr_-prefixed columns. ensureCanonicalUserTable copies it
     * with only the table name changed, so every column named in that method's INSERT list must
     * exist here.
     */
    private static final String USER_TABLE_DDL = "create table dbr_user (dbr_user integer, "
        + "dbr_name varchar(40), dbr_type bigint, dbr_PASSWORD varchar(40), dbr_DATATS bigint, "
        + "dbr_TEMPTS bigint, dbr_CTIME timestamp, dbr_PTIME timestamp, dbr_EXPTIME timestamp, "
        + "dbr_LTIME timestamp, dbr_RESOURCE bigint, dbr_AUDIT varchar(60), dbr_DEFROLE bigint, "
        + "dbr_DEFGRP bigint, dbr_DEFGRP_SEQ bigint, dbr_ASTATUS bigint, dbr_LCOUNT bigint, "
        + "dbr_DEFSCHCLASS varchar(40), dbr_EXT_USERNAME varchar(100), dbr_SPARE1 bigint, "
        + "dbr_SPARE2 bigint, dbr_SPARE3 bigint, dbr_SPARE4 varchar(100), "
        + "dbr_SPARE5 varchar(100), dbr_SPARE6 timestamp)";
    /**
     * Lowercase dbr_source layout; exportSources recognises it by its OBJ column and then reads
     * obj, line and source.
     */
    private static final String SOURCE_TABLE_DDL = "CREATE TABLE IF NOT EXISTS dbr_source "
        + "(obj INTEGER, line INTEGER, source TEXT)";
    private static final String SEQ_TABLE_DDL = "CREATE TABLE IF NOT EXISTS dbr_seq "
        + "(obj INTEGER, increment INTEGER, minvalue TEXT, maxvalue TEXT, cycle INTEGER, "
        + "\"order\" INTEGER, cache INTEGER, highwater TEXT, audit TEXT, flags INTEGER)";
    private static final String VIEW_TABLE_DDL = "CREATE TABLE IF NOT EXISTS dbr_view "
        + "(obj INTEGER, audit TEXT, cols INTEGER, textlength INTEGER, text TEXT, "
        + "property INTEGER, flags INTEGER)";
    private static final String SYN_TABLE_DDL = "CREATE TABLE IF NOT EXISTS dbr_syn "
        + "(obj INTEGER, node TEXT, owner TEXT, name TEXT)";
    private static final String LINK_TABLE_DDL = "CREATE TABLE IF NOT EXISTS dbr_link "
        + "(owner INTEGER, name TEXT, ctime TEXT, host TEXT, userid TEXT, password TEXT, "
        + "flag INTEGER, authusr TEXT, authpwd TEXT, passwordx TEXT, authpwdx TEXT)";
    private static final String TRIGGER_TABLE_DDL = "CREATE TABLE IF NOT EXISTS dbr_trigger "
        + "(obj INTEGER, type INTEGER, baseobject INTEGER, basetype INTEGER, refoldname TEXT, "
        + "refnewname TEXT, refprtname TEXT, \"update\" INTEGER, \"insert\" INTEGER, "
        + "\"delete\" INTEGER, enabled INTEGER, property INTEGER, sys_evts INTEGER, "
        + "nttrigcol INTEGER, nttrigatt INTEGER, refingname TEXT, whenclause TEXT, "
        + "definition TEXT, action TEXT)";
    private static final String ICOL_TABLE_DDL = "CREATE TABLE IF NOT EXISTS dbr_icol "
        + "(obj INTEGER, bo INTEGER, col INTEGER, pos INTEGER, segcol INTEGER, "
        + "segcollength INTEGER, \"offset\" INTEGER)";
    private static final String CON_TABLE_DDL = "CREATE TABLE IF NOT EXISTS dbr_con "
        + "(owner INTEGER, name TEXT, con INTEGER, spare1 INTEGER, spare2 INTEGER, spare3 INTEGER)";
    private static final String CDEF_TABLE_DDL = "CREATE TABLE IF NOT EXISTS dbr_cdef "
        + "(rowid_c TEXT, con INTEGER, obj INTEGER, cols INTEGER, type INTEGER, robj INTEGER, "
        + "rcon INTEGER, rrules TEXT, match INTEGER, refact INTEGER, enabled INTEGER, "
        + "condlength INTEGER, condition TEXT, defer INTEGER, mtime TEXT, spare1 INTEGER, "
        + "spare2 INTEGER, spare3 INTEGER, intcols INTEGER)";
    private static final String CCOL_TABLE_DDL = "CREATE TABLE IF NOT EXISTS dbr_ccol "
        + "(con INTEGER, obj INTEGER, col INTEGER, pos INTEGER, intcol INTEGER, "
        + "spare1 INTEGER, spare2 INTEGER, spare3 INTEGER, spare4 TEXT, spare5 TEXT, spare6 TEXT)";

    /**
     * Each entry holds the dictionary name passed to the unload calls, the SQLite table it fills,
     * and a layout DDL. loadAdditionalTables processes the entries in this order, with USER$
     * first.
     */
    private static final String[][] DICTIONARY_TABLES = {
        {"USER$", "dbr_user", USER_TABLE_DDL},
        {"SOURCE$", "dbr_source", SOURCE_TABLE_DDL},
        {"SEQ$", "dbr_seq", SEQ_TABLE_DDL},
        {"VIEW$", "dbr_view", VIEW_TABLE_DDL},
        {"SYN$", "dbr_syn", SYN_TABLE_DDL},
        {"LINK$", "dbr_link", LINK_TABLE_DDL},
        {"TRIGGER$", "dbr_trigger", TRIGGER_TABLE_DDL},
        {"ICOL$", "dbr_icol", ICOL_TABLE_DDL},
        {"CON$", "dbr_con", CON_TABLE_DDL},
        {"CDEF$", "dbr_cdef", CDEF_TABLE_DDL},
        {"CCOL$", "dbr_ccol", CCOL_TABLE_DDL}
    };

    /**
     * Sets the load configuration for one sys table, runs the unload inside a logging session, and
     * logs the value from getEvidenceTime as the row count. sessionClaimed makes
     * stopLoggingSession run right after a successful unload, or in finally when a failure came
     * before that call. The db version is set to defaultWorkMode() for the unload and then
     * restored to the saved DEFAULT_THREAD_CODE. The restore writes AppConfig directly when
     * appModel is null or the setter throws.
     */
    private void exportDictionaryTable(String oracleTableName, String dbrTableName) {
        int originalThreadCount = AppConfig.DEFAULT_THREAD_CODE;
        boolean sessionClaimed = false;
        try {
            // Configure DbRecoverer to unload specific table
            DbRecoverer.getThreadLoadConfig().setSourceFilter(null);
            DbRecoverer.getThreadLoadConfig().setDataBridgeWorkMode(0);
            DbRecoverer.getThreadLoadConfig().setSkipBadRows(true);
            // These four settings are written before every unload, so values left by an earlier
            // table do not carry over.
            DbRecoverer.getThreadLoadConfig().setUnloadTableInfo("sys", oracleTableName);

            AppState.appModel.startLoggingSession();
            sessionClaimed = true;
            AppState.appModel.setDbVersion(defaultWorkMode());

            // Execute unload
            DbRecoverer.getThreadLoadConfig().setSkipLoad(false);
            AppState.appModel.unloadByTemplatePair("sys", oracleTableName);

            // Read before the session stops so the logged count belongs to this unload.
            long rows = AppState.appModel.getEvidenceTime();
            AppState.appModel.stopLoggingSession();
            sessionClaimed = false;

            logMessage("  " + oracleTableName + " -> " + dbrTableName + ": " + rows + " rows\n");
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller's loop continues with the next
            // table.
            logMessage("  " + oracleTableName + " -> " + dbrTableName + ": FAILED (" + e.getMessage() + ")\n");
        } finally {
            if (sessionClaimed) {
                try {
                    AppState.appModel.stopLoggingSession();
                } catch (Exception e) {
                }
            }
            try {
                if (AppState.appModel != null) {
                    AppState.appModel.setDbVersion(originalThreadCount);
                } else {
                    AppConfig.DEFAULT_THREAD_CODE = originalThreadCount;
                }
            } catch (Exception ex) {
                AppConfig.DEFAULT_THREAD_CODE = originalThreadCount;
            }
        }
    }

    /**
     * Returns the fixed value -1 that exportDictionaryTable passes to setDbVersion during an
     * unload.
     */
    static int defaultWorkMode() {
        return -1;
    }
}
