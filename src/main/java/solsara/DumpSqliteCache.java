/*
 * Builds an on-disk SQLite cache next to a dump file so the dump's tables can be queried with SQL.
 * The constructor first checks or recreates the cache directory using a manifest of the dump's
 * size and modification time. It then opens an in-memory SQLite connection, attaches one file per
 * schema, and registers catalog tables under case-insensitive schema.table keys. Tables are loaded
 * on demand by ensureTableLoaded, or together by preload. loadTable creates the table, streams
 * rows from the exp or Data Pump reader through a batching RowWriter, and commits them in one
 * transaction.
 */
package solsara;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DumpSqliteCache implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(DumpSqliteCache.class);
    private static final String MANIFEST = "manifest.json";
    private static final String NO_SCHEMA = "_NOSCHEMA";
    /**
     * Written into the manifest; changing it makes every existing cache directory fail validation
     * and be rebuilt.
     */
    private static final int VERSION = 2;
    /**
     * Rows per executeBatch call; blob bytes are held in the BlobStore only until the next flush.
     */
    private static final int BATCH_SIZE = 1000;

    private final Path dumpPath;
    private final Path cacheDir;
    private final ExpReader expReader;
    private final DataPumpReader dataPumpReader;
    private final Connection connection;
    /**
     * Maps each normalized schema name to its attached .sqlite file; filled by attachSchemas.
     */
    private final Map<String, Path> schemaFiles = new HashMap<>();
    /**
     * Keyed by tableKey, so lookups ignore case; a later plan with the same key replaces an
     * earlier one.
     */
    private final Map<String, RebuildStep> tablesByKey = new HashMap<>();

    public DumpSqliteCache(Path dumpPath, DataPumpReader dataPumpReader, RebuildOutput rebuildOutput)
            throws IOException, SQLException {
        // With no ExpReader, any table in EXP format fails later in loadTable.
        this(dumpPath, null, dataPumpReader, rebuildOutput);
    }

    public DumpSqliteCache(Path dumpPath, ExpReader expReader, DataPumpReader dataPumpReader, RebuildOutput rebuildOutput)
            throws IOException, SQLException {
        long startNanos = System.nanoTime();
        logger.info("Dump Reader SQLite cache initializing: dump={}, cacheDir={}, catalogTables={}",
                dumpPath.toAbsolutePath(), cacheDirFor(dumpPath).toAbsolutePath(), rebuildOutput.getPlans().size());
        this.dumpPath = dumpPath;
        this.cacheDir = cacheDirFor(dumpPath);
        this.expReader = expReader;
        this.dataPumpReader = dataPumpReader;
        // Runs before the connection opens because it may delete and recreate cacheDir, and
        // attachSchemas then creates the schema files inside it.
        refreshManifest();
        this.connection = DriverManager.getConnection("jdbc:sqlite::memory:");
        try {
            attachSchemas(rebuildOutput);
            registerTables(rebuildOutput);
        } catch (SQLException | IOException | RuntimeException e) {
            try {
                connection.close();
            } catch (SQLException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        logger.info("Dump Reader SQLite cache ready: dump={}, cacheDir={}, schemas={}, tables={}, elapsedMs={}",
                dumpPath.toAbsolutePath(), cacheDir.toAbsolutePath(), schemaFiles.size(), tablesByKey.size(),
                elapsedMillis(startNanos));
    }

    public Connection getConnection() {
        return connection;
    }

    public Path getCacheDir() {
        return cacheDir;
    }

    /**
     * Returns null for null arguments or unknown tables; a null or blank schema matches the
     * _NOSCHEMA key. For example, ("hr", "emp") finds the plan stored under HR.EMP.
     */
    public RebuildStep findTable(String schemaName, String tableName) {
        if (schemaName == null || tableName == null) {
            return null;
        }
        return tablesByKey.get(tableKey(schemaName, tableName));
    }

    /**
     * Looks in the attached schema's sqlite_master, so tables written to the cache file in an
     * earlier run also count. The name is compared with = in SQLite's default binary collation, so
     * here case matters, unlike in findTable.
     */
    public boolean hasTable(String schemaName, String tableName) throws SQLException {
        String schemaKey = normalizeSchema(schemaName);
        String sql = "SELECT 1 FROM \"" + escapeIdentifier(schemaKey)
                + "\".sqlite_master WHERE type='table' AND name=?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, tableName);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    public void ensureTableLoaded(String schemaName, String tableName) throws SQLException, IOException {
        RebuildStep table = findTable(schemaName, tableName);
        if (table == null) {
            throw new SQLException("Unknown table: " + schemaName + "." + tableName);
        }
        // Uses the plan's own table name rather than the argument, because findTable matched
        // without regard to case.
        if (hasTable(normalizeSchema(schemaName), table.getTableName())) {
            logger.info("Dump Reader SQLite cache hit: table={}", table.getDisplayName());
            return;
        }
        // Loads without progress reporting.
        loadTable(table, null);
    }

    public void preload(ProgressListener progressListener) throws SQLException, IOException {
        long startNanos = System.nanoTime();
        logger.info("Dump Reader SQLite preload started: tables={}", tablesByKey.size());
        Set<String> seen = new HashSet<>();
        int total = tablesByKey.size();
        int done = 0;
        // Iterates in HashMap order. Total counts every entry, skipped ones included, so skipped
        // tables still advance done toward total.
        for (RebuildStep table : new LinkedHashSet<>(tablesByKey.values())) {
            String key = tableKey(normalizeSchema(table.getSchemaName()), table.getTableName());
            if (!seen.add(key)) {
                continue;
            }
            // Skipped tables count as done but report no progress
            if (table.isSkipped()) {
                done++;
                continue;
            }
            // Tables already present in the cache files are not reloaded, but they are still
            // counted and reported.
            if (!hasTable(normalizeSchema(table.getSchemaName()), table.getTableName())) {
                loadTable(table, progressListener);
            }
            done++;
            if (progressListener != null) {
                progressListener.onProgress("Indexed " + done + " / " + total + " tables", done, total);
            }
        }
        logger.info("Dump Reader SQLite preload completed: tables={}, elapsedMs={}", done, elapsedMillis(startNanos));
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }

    private void loadTable(RebuildStep table, ProgressListener progressListener) throws SQLException, IOException {
        long startNanos = System.nanoTime();
        // These checks run in order, so an EXP or EXPDP table whose reader is absent gets its own
        // message before the generic unsupported-format error.
        if (table.getFormat() == DumpMode.EXP && expReader == null) {
            throw new SQLException("Traditional exp table loading is not available: " + table.getDisplayName());
        }
        if (table.getFormat() == DumpMode.EXPDP && dataPumpReader == null) {
            throw new SQLException("Data Pump expdp table loading is not available: " + table.getDisplayName());
        }
        if (table.getFormat() != DumpMode.EXP && table.getFormat() != DumpMode.EXPDP) {
            throw new SQLException("Unsupported dump format for SQL query: " + table.getFormat());
        }
        String schema = normalizeSchema(table.getSchemaName());
        String targetTable = table.getTableName();
        logger.info("Dump Reader SQLite table load started: table={}, format={}, columns={}, dataRange={}..{}",
                table.getDisplayName(), table.getFormat(), table.getColumns().size(), table.getDataStart(),
                table.getDataEnd());

        boolean autoCommitChanged = false;
        boolean committed = false;
        try {
            // Turns off autocommit so the CREATE and all inserts form one transaction. A failure
            // rolls them back and leaves no partial table, so hasTable reports it missing on the
            // next attempt.
            connection.setAutoCommit(false);
            autoCommitChanged = true;
            try (Statement statement = connection.createStatement()) {
                statement.execute(createTableSql(schema, targetTable, table));
            }
            // A BlobStore is created only when some column has type code 113; bindRow reads those
            // columns' bytes from it instead of from the string values.
            BlobStore blobStore = hasBlobColumn(table) ? new BlobStore() : null;
            int rowCount;
            try (PreparedStatement statement = connection.prepareStatement(insertSql(schema, targetTable, table))) {
                RowWriter writer = new RowWriter(statement, table, blobStore);
                // The reader pushes each row into writer.accept. The flush after it returns sends
                // the last partial batch: for example, 2,500 rows flush at 1,000 and 2,000 inside
                // accept, and the remaining 500 here.
                rowCount = readRows(table, blobStore, progressListener, writer::accept);
                writer.flush();
            }
            connection.commit();
            committed = true;
            logger.info("Dump Reader SQLite table load completed: table={}, rows={}, blobs={}, elapsedMs={}",
                    table.getDisplayName(), rowCount, blobStore == null ? 0 : blobStore.blobCount(),
                    elapsedMillis(startNanos));
        } catch (SQLException | IOException | RuntimeException e) {
            logger.error("Dump Reader SQLite table load failed: table={}, elapsedMs={}",
                    table.getDisplayName(), elapsedMillis(startNanos), e);
            throw e;
        } finally {
            // Rollback errors are ignored so the original exception propagates; autocommit is
            // restored on success and on failure.
            if (autoCommitChanged) {
                if (!committed) {
                    try {
                        connection.rollback();
                    } catch (SQLException ignored) {
                    }
                }
                connection.setAutoCommit(true);
            }
        }
    }

    private int readRows(RebuildStep table, BlobStore blobStore, ProgressListener progressListener,
                         ListConsumer consumer) throws IOException {
        // Only EXP and EXPDP reach this point, so any table that is not EXP goes to
        // dataPumpReader.
        if (table.getFormat() == DumpMode.EXP) {
            return expReader.readRows(table, 0, blobStore, progressListener, consumer);
        }
        return dataPumpReader.readRows(table, 0, blobStore, progressListener, consumer);
    }

    /**
     * Attaches each distinct normalized schema once, in plan order, under its schema name as the
     * alias.
     */
    private void attachSchemas(RebuildOutput rebuildOutput) throws SQLException, IOException {
        Set<String> schemas = new LinkedHashSet<>();
        for (RebuildStep table : rebuildOutput.getPlans()) {
            schemas.add(normalizeSchema(table.getSchemaName()));
        }
        for (String schema : schemas) {
            // Unsafe characters become underscores; for example, schema "A$B" maps to the file
            // A_B.sqlite.
            Path file = cacheDir.resolve(sanitizeFileName(schema) + ".sqlite");
            if (!Files.exists(file)) {
                Files.createFile(file);
            }
            schemaFiles.put(schema, file);
            // Doubles single quotes so the path stays a valid SQL string literal; the alias is
            // escaped separately by escapeIdentifier.
            String path = file.toAbsolutePath().toString().replace("'", "''");
            try (Statement statement = connection.createStatement()) {
                statement.execute("ATTACH DATABASE '" + path + "' AS \"" + escapeIdentifier(schema) + "\"");
            }
        }
        logger.info("Dump Reader SQLite schemas attached: count={}, cacheDir={}", schemas.size(),
                cacheDir.toAbsolutePath());
    }

    private void registerTables(RebuildOutput rebuildOutput) {
        for (RebuildStep table : rebuildOutput.getPlans()) {
            tablesByKey.put(tableKey(normalizeSchema(table.getSchemaName()), table.getTableName()), table);
        }
    }

    // Keeps the cache directory only if its manifest matches the dump's size and modification time
    private void refreshManifest() throws IOException {
        Path manifest = cacheDir.resolve(MANIFEST);
        long size = Files.size(dumpPath);
        long mtime = Files.getLastModifiedTime(dumpPath).toMillis();
        // Validation is a substring match on the stored JSON, not a parse; for example, a size of
        // 1048576 must appear exactly as "size":1048576.
        if (Files.isDirectory(cacheDir) && Files.isRegularFile(manifest)) {
            String data = Files.readString(manifest);
            if (data.contains("\"cacheVersion\":" + VERSION)
                    && data.contains("\"size\":" + size)
                    && data.contains("\"mtime\":" + mtime)) {
                logger.info("Dump Reader SQLite cache manifest valid: cacheDir={}", cacheDir.toAbsolutePath());
                return;
            }
            logger.info("Cache invalid (size/mtime mismatch); rebuilding {}", cacheDir);
        }
        // A mismatch, or a missing manifest, wipes the whole directory, stale schema files
        // included, before a fresh manifest is written.
        deleteRecursively(cacheDir);
        Files.createDirectories(cacheDir);
        Files.writeString(manifest, "{\"cacheVersion\":" + VERSION + ",\"size\":" + size + ",\"mtime\":" + mtime + "}");
        logger.info("Dump Reader SQLite cache manifest written: cacheDir={}, size={}, mtime={}",
                cacheDir.toAbsolutePath(), size, mtime);
    }

    private static long elapsedMillis(long startNanos) {
        // Clamps to zero so a log line never shows a negative duration.
        return Math.max(0L, (System.nanoTime() - startNanos) / 1_000_000L);
    }

    private static void deleteRecursively(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse order puts children before their parent directory, so each directory is
            // empty when it is deleted; individual delete failures are ignored.
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        }
    }

    private static Path cacheDirFor(Path dumpPath) {
        // For example, /data/x.dmp gives /data/x.dmp.dbrcache in the same folder.
        return dumpPath.resolveSibling(dumpPath.getFileName() + ".dbrcache");
    }

    private static String normalizeSchema(String schemaName) {
        if (schemaName == null || schemaName.isBlank()) {
            return NO_SCHEMA;
        }
        return schemaName;
    }

    /**
     * Normalizes the schema again, so callers may pass raw or already normalized names; tableName
     * must not be null.
     */
    private static String tableKey(String schemaName, String tableName) {
        return normalizeSchema(schemaName).toUpperCase(Locale.ROOT) + "."
                + tableName.toUpperCase(Locale.ROOT);
    }

    private static String escapeIdentifier(String value) {
        return value.replace("\"", "\"\"");
    }

    private static String sanitizeFileName(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            boolean safe = (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')
                    || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-' || ch == '.';
            builder.append(safe ? ch : '_');
        }
        // Turns an empty name into "_" so the file name is never just the extension.
        return builder.length() == 0 ? "_" : builder.toString();
    }

    /**
     * Column types come from SqlTypes.sqlTypeFor. Duplicate names get numeric suffixes: columns
     * ID, id, ID become ID, id_2, ID_3, because the third column fails on ID and then on ID_2.
     */
    private static String createTableSql(String schema, String tableName, RebuildStep table) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS \"").append(escapeIdentifier(schema)).append("\".\"")
                .append(escapeIdentifier(tableName)).append("\" (");
        Set<String> seen = new HashSet<>();
        boolean first = true;
        for (ColumnInfo2 column : table.getColumns()) {
            String name = column.getName();
            String uniqueName = name;
            int suffix = 2;
            // Column names are case-insensitive in SQLite; suffix duplicates
            while (!seen.add(uniqueName.toUpperCase(Locale.ROOT))) {
                uniqueName = name + "_" + suffix++;
            }
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append("\"").append(escapeIdentifier(uniqueName)).append("\" ");
            builder.append(SqlTypes.sqlTypeFor(column.getTypeCode()));
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Uses one positional placeholder per plan column, in the order createTableSql declares them;
     * there is no column list, so the two counts must match.
     */
    private static String insertSql(String schema, String tableName, RebuildStep table) {
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO \"").append(escapeIdentifier(schema)).append("\".\"")
                .append(escapeIdentifier(tableName)).append("\" VALUES (");
        for (int i = 0; i < table.getColumns().size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append("?");
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Missing trailing values and empty strings are both stored as NULL. Blob columns take their
     * bytes from blobStore by row index and column name, ignoring the string value.
     */
    private static void bindRow(PreparedStatement statement, RebuildStep table, List<String> values, int rowIndex,
                                BlobStore blobStore) throws SQLException {
        for (int i = 0; i < table.getColumns().size(); i++) {
            ColumnInfo2 column = table.getColumns().get(i);
            if (blobStore != null && column.getTypeCode() == 113) {
                byte[] bytes = blobStore.get(rowIndex, column.getName());
                if (bytes == null) {
                    statement.setNull(i + 1, Types.BLOB);
                } else {
                    statement.setBytes(i + 1, bytes);
                }
            } else {
                String value = i < values.size() ? values.get(i) : null;
                if (value == null || value.isEmpty()) {
                    statement.setNull(i + 1, Types.NULL);
                } else {
                    statement.setString(i + 1, value);
                }
            }
        }
    }

    private static boolean hasBlobColumn(RebuildStep table) {
        for (ColumnInfo2 column : table.getColumns()) {
            if (column.getTypeCode() == 113) {
                return true;
            }
        }
        return false;
    }

    /**
     * rowIndex is the 0-based count of rows accepted so far for this table, and it is the key
     * passed to blobStore.get.
     */
    private static final class RowWriter {
        private final PreparedStatement statement;
        private final RebuildStep table;
        private final BlobStore blobStore;
        private int rowCount;

        private RowWriter(PreparedStatement statement, RebuildStep table, BlobStore blobStore) {
            this.statement = statement;
            this.table = table;
            this.blobStore = blobStore;
        }

        private void accept(List<String> values) throws IOException {
            int rowIndex = rowCount;
            try {
                bindRow(statement, table, values, rowIndex, blobStore);
                statement.addBatch();
                rowCount++;
                // Sends the batch every 1,000 rows; clearing the blob store at that point limits
                // the blob bytes held to the current batch.
                if (rowCount % BATCH_SIZE == 0) {
                    flush();
                }
            } catch (SQLException e) {
                // Rethrown as IOException because accept declares only IOException; the row index
                // in the message is 0-based.
                throw new IOException("Failed to index row " + rowIndex + " for " + table.getDisplayName(), e);
            }
        }

        /**
         * Runs the pending batch first and clears the blob store only afterwards.
         */
        private void flush() throws SQLException {
            statement.executeBatch();
            if (blobStore != null) {
                blobStore.clear();
            }
        }
    }
}
