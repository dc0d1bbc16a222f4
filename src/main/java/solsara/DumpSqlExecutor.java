/*
 * Runs a caller's SQL as a query and returns column labels and row lists, or a failure result
 * instead of an exception. execute strips comments, rejects statements that begin with a write
 * keyword, then scans FROM, JOIN, INTO and UPDATE targets and asks the SQLite cache to load them
 * before the first run. If a run fails with a "no such table" error, it loads that table and tries
 * again, up to four attempts. Lazy loading happens only when the executor was built over a
 * DumpSqliteCache; with a plain Connection the SQL runs as is.
 */
package solsara;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes read-only SQL against a JDBC connection.
 *
 * <p>The executor accepts the SQLite cache or any JDBC connection supplied by
 * the caller. Before running SQL, it inspects referenced table names and lets
 * the SQLite cache load matching tables on demand. This is best-effort only:
 * unsupported SQL syntax, missing alias resolution, or cache misses simply
 * leave the query to run against what is already available.</p>
 */
public final class DumpSqlExecutor {

    private static final Logger log = LoggerFactory.getLogger(DumpSqlExecutor.class);

    public static final int DEFAULT_ROW_CAP = 5000;
    private static final int MAX_SUMMARY_LENGTH = 240;
    /**
     * Group 1 or 2 holds the first identifier (quoted or bare) and group 3 or 4 an optional second
     * one after a dot. FROM (SELECT ...) does not match because '(' cannot start an identifier,
     * and in FROM a, b only a is captured.
     */
    private static final Pattern TABLE_REF_PATTERN = Pattern.compile(
            "\\b(?:FROM|JOIN|INTO|UPDATE)\\s+(?:\"([^\"]+)\"|([A-Za-z_][A-Za-z0-9_$#]*))" +
                    "(?:\\s*\\.\\s*(?:\"([^\"]+)\"|([A-Za-z_][A-Za-z0-9_$#]*)))?",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Tests the leading keyword, and a WITH statement whose main part writes and returns rows
     * (WITH ... DELETE ... RETURNING). This works because execute strips comments and trims
     * first, so a leading comment cannot hide the keyword.
     */
    private static final Pattern WRITE_SQL_PATTERN = Pattern.compile(
            "^\\s*(?:(?:INSERT|UPDATE|DELETE|DROP|ALTER|CREATE|TRUNCATE|REPLACE|GRANT|REVOKE|ATTACH|DETACH|VACUUM|REINDEX)\\b"
                    + "|WITH\\b.*\\b(?:INSERT|UPDATE|DELETE|REPLACE)\\b.*\\bRETURNING\\b)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    /**
     * Reads SQLite's "no such table" message: group 1 is the optional schema and group 2 the
     * table, so "no such table: aux.t1" gives aux and t1, and "no such table: t1" gives null and
     * t1.
     */
    private static final Pattern MISSING_TABLE_PATTERN = Pattern.compile(
            "no such table:\\s*(?:\"?([^\"\\s.)]+)\"?\\.)?\"?([^\"\\s.)]+)\"?",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Set only by the cache constructors, while connection is set only by the Connection ones, so
     * exactly one of the two is non-null; lazy loading is skipped whenever this is null.
     */
    private final DumpSqliteCache connectionSource;

    private final Connection connection;

    /**
     * Maximum rows kept per query; a zero or negative value keeps none and marks any non-empty
     * result as truncated.
     */
    private final int rowCap;

    public DumpSqlExecutor(DumpSqliteCache cache) throws SQLException {
        this(cache, DEFAULT_ROW_CAP);
    }

    public DumpSqlExecutor(DumpSqliteCache cache, int rowCap) throws SQLException {
        this.connectionSource = cache;
        this.connection = null;
        this.rowCap = rowCap;
        // The cache's connection is configured once here, while currentConnection fetches it from
        // the cache again on each query.
        ConnectionSetup.configure(cache.getConnection());
    }

    public DumpSqlExecutor(Connection connection) throws SQLException {
        this(connection, DEFAULT_ROW_CAP);
    }

    public DumpSqlExecutor(Connection connection, int rowCap) throws SQLException {
        this.connectionSource = null;
        this.connection = connection;
        this.rowCap = rowCap;
        ConnectionSetup.configure(connection);
    }

    private Connection currentConnection() {
        return connectionSource != null ? connectionSource.getConnection() : connection;
    }


    /**
     * sql must not be null, since stripComments calls length() on it; database errors are returned
     * as failure results rather than thrown.
     */
    public SqlResult execute(String sql) {
        long start = System.currentTimeMillis();

        sql = stripComments(sql);
        sql = sql.trim();
        String sqlSummary = summarizeSql(sql);
        // Comment-only input such as "-- note" with no newline strips to an empty string and is
        // rejected here.
        if (sql.isEmpty()) {
            log.warn("Dump SQL execute rejected: empty SQL");
            return SqlResult.failure("Empty SQL");
        }

        // The ^ anchor means only the leading keyword counts; a write keyword later in the
        // statement causes rejection only when the WITH ... RETURNING branch matches.
        if (WRITE_SQL_PATTERN.matcher(sql).find()) {
            log.warn("Dump SQL execute rejected: read-only mode, sql={}", sqlSummary);
            return SqlResult.failure(
                    "Read-only mode: SELECT, WITH, EXPLAIN, PRAGMA only.");
        }

        // Preload failures are ignored because the retry loop can still load a table the database
        // reports as missing; a repeated reference is tried again each time.
        List<TableRef> refs = extractTableRefs(sql);
        log.info("Dump SQL execute started: rowCap={}, chars={}, tableRefs={}, sql={}",
                rowCap, sql.length(), refs, sqlSummary);
        for (TableRef ref : refs) {
            tryLoadTable(ref);
        }

        // At most four runs: a retry happens only when the error names a missing table and
        // tryLoadTable succeeds, so up to three loads can follow the first run; any other error,
        // or a failed load, ends the loop with lastError set.
        SQLException lastError = null;
        // Retry after lazily loading a table the database reported as missing
        for (int i = 0; i < 4; i++) {
            try {
                // The time passed in covers everything since start, including preloading and
                // earlier failed attempts, so the reported time spans the whole call.
                SqlResult result = queryRows(sql, System.currentTimeMillis() - start);
                log.info("Dump SQL execute completed: rows={}, columns={}, truncated={}, elapsedMs={}, sql={}",
                        result.getRows().size(), result.getColumns().size(),
                        result.isTruncated(), result.getElapsedMs(), sqlSummary);
                return result;
            } catch (SQLException e) {
                lastError = e;
                String msg = String.valueOf(e.getMessage());
                Matcher m = MISSING_TABLE_PATTERN.matcher(msg);
                if (m.find()) {
                    String schema = m.group(1);
                    String table = m.group(2);
                    if (tryLoadTable(new TableRef(schema, table))) {
                        continue;
                    }
                }
                break;
            }
        }

        String errorMessage = lastError == null ? "Unknown error" : lastError.getMessage();
        log.warn("Dump SQL execute failed: elapsedMs={}, error={}, sql={}",
                System.currentTimeMillis() - start, errorMessage, sqlSummary);
        return SqlResult.failure(errorMessage);
    }

    /**
     * Column names come from getColumnLabel, so SELECT x AS y reports y. The statement and result
     * set are closed by try-with-resources on both success and exception.
     */
    private SqlResult queryRows(String sql, long preElapsed) throws SQLException {
        long start = System.currentTimeMillis();
        try (PreparedStatement stmt = currentConnection().prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();
            List<String> columns = new ArrayList<>(columnCount);
            for (int i = 1; i <= columnCount; i++) {
                columns.add(meta.getColumnLabel(i));
            }

            List<List<Object>> rows = new ArrayList<>();
            boolean truncated = false;
            while (rs.next()) {
                // The check runs after rs.next(), so truncated is set only when a row beyond
                // rowCap exists; with rowCap 2 and three rows, two are kept and truncated is true.
                if (rows.size() >= rowCap) {
                    truncated = true;
                    break;
                }
                List<Object> row = new ArrayList<>(columnCount);
                for (int i = 1; i <= columnCount; i++) {
                    int type = meta.getColumnType(i);
                    // Binary columns are read with getBytes so rows hold byte arrays; every other
                    // type uses getObject and the driver's own mapping.
                    if (type == Types.BLOB || type == Types.VARBINARY
                            || type == Types.LONGVARBINARY) {
                        row.add(rs.getBytes(i));
                    } else {
                        row.add(rs.getObject(i));
                    }
                }
                rows.add(row);
            }

            return SqlResult.success(columns, rows,
                    preElapsed + (System.currentTimeMillis() - start),
                    truncated);
        }
    }

    /**
     * Returns true once a load succeeds. A qualified reference loads only its own schema; an
     * unqualified one tries attached schemas in listing order where findTable returns non-null,
     * stopping at the first successful load.
     */
    private boolean tryLoadTable(TableRef ref) {
        if (connectionSource == null) {
            return false;
        }
        String table = ref.table;
        if (table == null || table.isEmpty()) {
            return false;
        }
        String schema = ref.schema;
        if (schema != null && !schema.isEmpty()) {
            return loadTable(schema, table);
        }

        for (String candidate : getAttachedSchemas()) {
            if (connectionSource.findTable(candidate, table) != null
                    && loadTable(candidate, table)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Messages starting with "Unknown table:" are logged without a stack trace; other failures
     * pass e as a trailing argument, which SLF4J logs as the exception. Either way the failure
     * becomes false, not a throw.
     */
    private boolean loadTable(String schema, String table) {
        try {
            log.info("Dump SQL lazy-load started: table={}.{}", schema, table);
            connectionSource.ensureTableLoaded(schema, table);
            log.info("Dump SQL lazy-load completed: table={}.{}", schema, table);
            return true;
        } catch (SQLException | IOException e) {
            if (e instanceof SQLException
                    && String.valueOf(e.getMessage()).startsWith("Unknown table:")) {
                log.warn("Dump SQL lazy-load failed: table={}.{}, error={}", schema, table, e.getMessage());
            } else {
                log.warn("Dump SQL lazy-load failed: table={}.{}, error={}", schema, table, e.getMessage(), e);
            }
            return false;
        }
    }

    private Set<String> getAttachedSchemas() {
        Set<String> schemas = new LinkedHashSet<>();
        if (connectionSource == null) {
            return schemas;
        }
        try (Statement stmt = connectionSource.getConnection().createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA database_list")) {
            while (rs.next()) {
                String name = rs.getString("name");
                if (name == null || "main".equalsIgnoreCase(name)
                        || "temp".equalsIgnoreCase(name)) {
                    continue;
                }
                schemas.add(name);
            }
        } catch (SQLException e) {
            // best effort: return the schemas found so far
        }
        return schemas;
    }

    /**
     * With two identifiers the first is the schema and the second the table; with one the schema
     * is null. Matches whose table is a clause keyword, such as UPDATE SET, are dropped, and
     * repeated tables are kept once per occurrence.
     */
    static List<TableRef> extractTableRefs(String sql) {
        List<TableRef> refs = new ArrayList<>();
        Matcher m = TABLE_REF_PATTERN.matcher(sql);
        while (m.find()) {
            String firstId = m.group(1) != null ? m.group(1) : m.group(2);
            String secondId = m.group(3) != null ? m.group(3) : m.group(4);
            String schema;
            String table;
            if (secondId != null) {
                schema = firstId;
                table = secondId;
            } else {
                schema = null;
                table = firstId;
            }
            if (table == null || isKeyword(table)) {
                continue;
            }

            refs.add(new TableRef(schema, table));
        }
        return refs;
    }

    private static boolean isKeyword(String token) {
        switch (token.toUpperCase(Locale.ROOT)) {
            case "SELECT":
            case "WHERE":
            case "GROUP":
            case "ORDER":
            case "HAVING":
            case "LIMIT":
            case "ON":
            case "USING":
            case "AS":
            case "AND":
            case "OR":
            case "NOT":
            case "IN":
            case "EXISTS":
            case "VALUES":
            case "SET":
                return true;
            default:
                return false;
        }
    }

    static String stripComments(String sql) {
        StringBuilder sb = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int newline = sql.indexOf('\n', i + 2);
                if (newline < 0) break;
                i = newline + 1;  // skip the newline itself
                sb.append('\n');
                continue;
            }
            if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                if (end < 0) break;
                i = end + 2;
                sb.append(' ');
                continue;
            }
            if (c == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (sql.charAt(j) == '\'') {
                        if (j + 1 < n && sql.charAt(j + 1) == '\'') {
                            j += 2;  // escaped quote
                        } else {
                            j++;     // closing quote
                            break;
                        }
                    } else {
                        j++;
                    }
                }
                sb.append(sql, i, j);
                i = j;
                continue;
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Runs of whitespace become one space; text longer than 240 characters keeps its first 240
     * plus "...", 243 in all.
     */
    private static String summarizeSql(String sql) {
        String normalized = sql == null ? "" : sql.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= MAX_SUMMARY_LENGTH) {
            return normalized;
        }
        return normalized.substring(0, MAX_SUMMARY_LENGTH) + "...";
    }

    record TableRef(String schema, String table) {
        public TableRef {
        }

        public String getSchema() {
            return schema;
        }

        public String getTable() {
            return table;
        }
    }
}
