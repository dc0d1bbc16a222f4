package solsara;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The step from the SQLite dictionary (dbr_* tables in {@code <sqlitePath>.db}) to unload entries
 * and column templates, plus the charset settings read from props$ and the reload of a saved
 * dictionary.
 */
class DictionaryLoader {
    private static final Logger LOG = LoggerFactory.getLogger(DictionaryLoader.class);
    private static final String TABLE_QUERY = "select o.dbr_obj, t.dbr_dataobj, t.dbr_ts, t.dbr_file, t.dbr_block, t.dbr_bobj, t.dbr_tab, t.dbr_property, t.dbr_flags"
            + " from dbr_user u, dbr_obj o, dbr_tab t where o.dbr_owner = u.dbr_user and t.dbr_obj = o.dbr_obj"
            + " and upper(u.dbr_name) = upper(?) and upper(o.dbr_name) = upper(?)";
    private static final String COLUMN_QUERY = "select dbr_name, dbr_type, dbr_charsetform from dbr_col where dbr_obj = ? and dbr_segcol > 0 order by dbr_segcol";
    private static final String NAME_QUERY = "select dbr_name from dbr_obj where dbr_obj = ?";
    private final DbRecoverer context;
    private Connection connection = null;

    DictionaryLoader(DbRecoverer context) {
        this.context = context;
    }

    /**
     * Splits one unloaded line {@code "v1" "v2" ... "vn" } at quote + blank + quote. The caller
     * strips the first field's leading quote and the last field's trailing quote.
     */
    static String[] splitLine(String line) {
        String quote = AppConfig.quoteChar != null ? AppConfig.quoteChar : "\"";
        return line.split(java.util.regex.Pattern.quote(quote + " " + quote), -1);
    }

    private Connection open() throws SQLException {
        if (this.connection == null || this.connection.isClosed()) {
            this.connection = DriverManager.getConnection("jdbc:sqlite:" + this.context.sqlitePath + ".db");
            // AppConfig.JOIN_QUERY_SQL is written with Oracle's BITAND, which SQLite lacks.
            org.sqlite.Function.create(this.connection, "BITAND", new org.sqlite.Function() {
                @Override
                protected void xFunc() throws SQLException {
                    result(value_long(0) & value_long(1));
                }
            });
        }
        return this.connection;
    }

    /**
     * For each owner/table pair: finds the table's segment in dbr_user/dbr_obj/dbr_tab, registers
     * its column template from dbr_col and appends an unload entry. False when one is not found or
     * the dictionary cannot be read.
     */
    boolean loadTablePair(String[] owners, String[] tables) {
        try {
            for (int i = 0; i < tables.length; i++) {
                if (!registerTable(owners[i], tables[i])) {
                    LOG.error("SOLSARA:  Error: table {}.{} is not in the dictionary", owners[i], tables[i]);
                    return false;
                }
            }
            return true;
        } catch (SQLException e) {
            LOG.error("SOLSARA:  Error: cannot read the dictionary: {}", e.getMessage());
            return false;
        }
    }

    /** As loadTablePair, but tables absent from this dictionary version are skipped. */
    boolean loadTablesWith(String[] owners, String[] tables, boolean keepSchema) {
        try {
            for (int i = 0; i < tables.length; i++) {
                if (!registerTable(owners[i], tables[i])) {
                    LOG.info("table {}.{} is not in the dictionary, skipped", owners[i], tables[i]);
                }
            }
            return true;
        } catch (SQLException e) {
            LOG.error("SOLSARA:  Error: cannot read the dictionary: {}", e.getMessage());
            return false;
        }
    }

    private boolean registerTable(String owner, String table) throws SQLException {
        Connection conn = open();
        long obj;
        BootstrapEntry entry = new BootstrapEntry();
        long bobj;
        long property;
        try (PreparedStatement ps = conn.prepareStatement(TABLE_QUERY)) {
            ps.setString(1, owner);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
                obj = rs.getLong(1);
                entry.segObjNo = rs.getLong(2);
                entry.tablespace = rs.getLong(3);
                entry.file = rs.getInt(4);
                entry.block = rs.getLong(5);
                bobj = rs.getLong(6);
                entry.tabNo = rs.getInt(7);
                property = rs.getLong(8);
            }
        }
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> types = new ArrayList<>();
        ArrayList<Integer> forms = new ArrayList<>();
        readColumns(conn, obj, names, types, forms);
        String schema = owner.toLowerCase(Locale.ROOT);
        String name = table.toLowerCase(Locale.ROOT);
        entry.schemaName = schema;
        entry.tableName = name;
        entry.owner = owner;
        if (bobj > 0) {
            // clustered: the cluster key columns form the first template section
            ArrayList<String> keyNames = new ArrayList<>();
            readColumns(conn, bobj, keyNames, new ArrayList<>(), new ArrayList<>());
            int keyCount = Math.min(keyNames.size(), names.size());
            entry.kind = 0;
            buildTemplate(schema, name, names, types, forms, 0, keyCount, false);
            buildTemplate(schema, name, names, types, forms, keyCount, names.size() - keyCount, true);
        } else {
            // property bit 64: index-organized table
            entry.kind = (property & 64L) == 64L ? 4 : 2;
            buildTemplate(schema, name, names, types, forms, 0, names.size(), false);
        }
        this.context.dictEntries.add(entry);
        return true;
    }

    private static void readColumns(Connection conn, long obj, ArrayList<String> names, ArrayList<Integer> types, ArrayList<Integer> forms) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(COLUMN_QUERY)) {
            ps.setLong(1, obj);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                    types.add(rs.getInt(2));
                    forms.add(rs.getInt(3));
                }
            }
        }
    }

    private void buildTemplate(String schema, String table, ArrayList<String> names, ArrayList<Integer> types, ArrayList<Integer> forms, int start, int count, boolean append) {
        ArrayList<String> n = new ArrayList<>();
        ArrayList<String> t = new ArrayList<>();
        for (int i = start; i < start + count; i++) {
            n.add(names.get(i).replace(' ', '_').replace('\t', '_'));
            t.add(this.context.dataStatsReader.columnTypeName(types.get(i), forms, i));
        }
        ColumnTemplateFactory factory = ColumnTemplateFactory.getInstance();
        if (append) {
            factory.writeTemplate(ColumnTemplateFactory.buildTemplatePath(schema, table), table, n, t);
        } else {
            factory.createTemplate(schema, table, n, t, null);
        }
    }

    /** Creates the AppConfig indexes and the table list on the loader's connection. */
    void bindConnection(Connection conn) {
        String[] sqls = {AppConfig.USER_INDEX_SQL, AppConfig.OBJ_INDEX_SQL, AppConfig.OBJ_INDEX2_SQL, AppConfig.TAB_INDEX_SQL,
                AppConfig.TAB_INDEX2_SQL, AppConfig.COL_INDEX1_SQL, AppConfig.COL_INDEX2_SQL,
                // the column view ColumnMetadata reads
                "create view if not exists pd_tab_col as select u.dbr_name table_owner, o.dbr_name table_name,"
                        + " c.dbr_name column_name, c.dbr_type, c.dbr_length, c.dbr_precision, c.dbr_scale from dbr_col c"
                        + " join dbr_obj o on o.dbr_obj = c.dbr_obj join dbr_user u on u.dbr_user = o.dbr_owner"};
        for (String sql : sqls) {
            try (Statement st = conn.createStatement()) {
                st.execute(sql);
            } catch (SQLException e) {
                LOG.debug("{}: {}", sql, e.getMessage());
            }
        }
    }

    void closeDictionary() {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (SQLException e) {
                LOG.debug("close: {}", e.getMessage());
            }
            this.connection = null;
        }
    }

    /** Forgets the connection of a previous dictionary before a new bootstrap. */
    void unloadDictionary() {
        closeDictionary();
    }

    /**
     * Reads NLS_CHARACTERSET and NLS_NCHAR_CHARACTERSET from sys.props$.dat and switches the decode
     * charsets to them. charsetMismatch is true when the decode charset already was the
     * database's, so no second bootstrap pass is needed.
     */
    void resetDictionaryCache() {
        readProps();
        String before = this.context.decodeCharset;
        if (!this.context.dbCharset.isEmpty()) {
            this.context.setDecodeCharset(this.context.dbCharset);
        }
        if (!this.context.dbNcharset.isEmpty()) {
            this.context.setNcharsetDecode(this.context.dbNcharset);
        }
        this.context.charsetMismatch = this.context.dbCharset.isEmpty() || this.context.dbCharset.equalsIgnoreCase(before)
                || this.context.decodeCharset.equalsIgnoreCase(before);
    }

    private ArrayList<String[]> readProps() {
        ArrayList<String[]> rows = readRows(new File(this.context.dataDirPath + "./sys.props$.dat"));
        rows.removeIf(f -> f.length < 2);
        for (String[] f : rows) {
            if ("NLS_CHARACTERSET".equalsIgnoreCase(f[0])) {
                this.context.dbCharset = f[1];
            } else if ("NLS_NCHAR_CHARACTERSET".equalsIgnoreCase(f[0])) {
                this.context.dbNcharset = f[1];
            }
        }
        return rows;
    }

    /** The fields of each line of an unloaded file, the enclosing quotes cut. */
    private ArrayList<String[]> readRows(File file) {
        ArrayList<String[]> rows = new ArrayList<>();
        if (!file.isFile()) {
            return rows;
        }
        String quote = AppConfig.quoteChar != null ? AppConfig.quoteChar : "\"";
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = splitLine(line.trim());
                f[0] = f[0].startsWith(quote) ? f[0].substring(quote.length()) : f[0];
                int last = f.length - 1;
                f[last] = f[last].endsWith(quote) ? f[last].substring(0, f[last].length() - quote.length()) : f[last];
                rows.add(f);
            }
        } catch (IOException e) {
            LOG.error("cannot read {}: {}", file, e.getMessage());
        }
        return rows;
    }

    /** Loads the core dictionary tables into SQLite when they are empty. */
    boolean ensureDictionaryLoaded() {
        try (Statement st = open().createStatement(); ResultSet rs = st.executeQuery("select count(1) from dbr_obj")) {
            if (rs.next() && rs.getLong(1) > 0) {
                return true;
            }
        } catch (SQLException e) {
            LOG.debug("dictionary not loaded yet: {}", e.getMessage());
        }
        return this.context.tableUnloader.loadDictionary();
    }

    /** Fills dbr_tables_collection: owner, table, property, partitioned and IOT flags of each table. */
    void loadSchemaData() {
        try (Statement st = open().createStatement()) {
            st.execute("drop table if exists dbr_tables_collection");
            st.execute(AppConfig.TABLES_COLLECTION_TABLE_SQL);
            st.execute("insert into dbr_tables_collection " + AppConfig.JOIN_QUERY_SQL);
        } catch (SQLException e) {
            LOG.error("cannot build dbr_tables_collection: {}", e.getMessage());
        }
    }

    /**
     * Stores the unloaded lob$ and ind$ into dbr_lob and dbr_ind and fills dbr_lob_info, the LOB
     * column settings LobExtractor looks up by (data object number, 1-based segment column): the
     * LOB segment's tablespace, relative file and chunk, and the LOB index segment header.
     */
    void loadAdditionalData() {
        try {
            Connection conn = open();
            loadRows(conn, "LOB$", "dbr_lob", AppConfig.LOB_TABLE_SQL);
            loadRows(conn, "IND$", "dbr_ind", AppConfig.IND_TABLE_SQL);
            try (Statement st = conn.createStatement()) {
                st.execute("drop table if exists dbr_lob_info");
                st.execute(AppConfig.LOB_INFO_TABLE_SQL);
                st.execute(AppConfig.LOB_INFO_INDEX_SQL);
                st.execute("insert into dbr_lob_info select t.dbr_dataobj, c.dbr_segcol, l.ts, l.file, l.chunk, i.ts, i.file, i.block"
                        + " from dbr_lob l join dbr_ind i on i.obj = l.ind join dbr_tab t on t.dbr_obj = l.obj"
                        + " join dbr_col c on c.dbr_obj = l.obj and c.dbr_intcol = l.intcol");
            }
        } catch (SQLException e) {
            LOG.error("cannot load the LOB settings: {}", e.getMessage());
        }
    }

    /**
     * Recreates table from createSql and fills it with the rows of the unloaded sys.&lt;dictTable&gt;
     * (from ./manual/ when it is there, as loadDictionary reads). The fields are in the dictionary
     * table's segment column order (a cluster key first) and go to the column of the same name
     * without '#' and '$'; missing ones stay null.
     */
    private void loadRows(Connection conn, String dictTable, String table, String createSql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute("drop table if exists " + table);
            st.execute(createSql);
        }
        ArrayList<String> columns = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select * from " + table + " limit 0")) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnName(i).toUpperCase(Locale.ROOT));
            }
        }
        int count = columns.size();
        ArrayList<String> fields = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(TABLE_QUERY)) {
            ps.setString(1, "SYS");
            ps.setString(2, dictTable);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    readColumns(conn, rs.getLong(1), fields, new ArrayList<>(), new ArrayList<>());
                }
            }
        }
        int[] target = new int[fields.isEmpty() ? count : fields.size()];
        for (int i = 0; i < target.length; i++) {
            target[i] = fields.isEmpty() ? i : columns.indexOf(fields.get(i).replace("#", "").replace("$", "").toUpperCase(Locale.ROOT));
        }
        String fileName = "sys." + dictTable.toLowerCase(Locale.ROOT) + ".dat";
        File manual = new File("./manual/" + fileName);
        String marks = String.join(", ", java.util.Collections.nCopies(count, "?"));
        // one transaction for the whole file
        conn.setAutoCommit(false);
        try (PreparedStatement ps = conn.prepareStatement("insert into " + table + " values (" + marks + ")")) {
            for (String[] f : readRows(manual.isFile() ? manual : new File(this.context.dataDirPath + "./" + fileName))) {
                for (int i = 0; i < count; i++) {
                    ps.setString(i + 1, null);
                }
                for (int i = 0; i < Math.min(f.length, target.length); i++) {
                    if (target[i] >= 0 && !f[i].isEmpty()) {
                        ps.setString(target[i] + 1, f[i]);
                    }
                }
                ps.executeUpdate();
            }
            conn.commit();
        } finally {
            conn.setAutoCommit(true);
        }
    }

    /** Stores props$ into dbr_props. */
    void loadCharsetInfo() {
        ArrayList<String[]> rows = readProps();
        try {
            Connection conn = open();
            try (Statement st = conn.createStatement()) {
                st.execute("drop table if exists dbr_props");
                st.execute(AppConfig.PROPS_TABLE_SQL);
            }
            try (PreparedStatement ps = conn.prepareStatement("insert into dbr_props values (?, ?, ?)")) {
                for (String[] f : rows) {
                    ps.setString(1, f[0]);
                    ps.setString(2, f.length > 1 ? f[1] : null);
                    ps.setString(3, f.length > 2 ? f[2] : null);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            LOG.error("cannot store props$: {}", e.getMessage());
        }
    }

    /** Decode charsets: the database's, unless the user chose one. */
    void loadCharsetConfig() {
        if (this.context.ncharsetOverride != null) {
            this.context.setDecodeCharset(this.context.ncharsetOverride);
        } else if (this.context.dbCharset != null && !this.context.dbCharset.isEmpty()) {
            this.context.setDecodeCharset(this.context.dbCharset);
        }
        if (this.context.dbNcharset != null && !this.context.dbNcharset.isEmpty()) {
            this.context.setNcharsetDecode(this.context.dbNcharset);
        }
    }

    /** Restores the state saved by SqliteExporter (dbr_work_mode, dbr_files) from {@code <name>.db}. */
    void loadDictionaryFrom(String sqliteName) {
        this.context.sqlitePath = sqliteName;
        try {
            Connection conn = open();
            String dbName = null;
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(AppConfig.DBR_WORK_MODE_QUERY)) {
                if (rs.next()) {
                    this.context.bigEndian = "Y".equals(rs.getString(3));
                    dbName = rs.getString(4);
                    this.context.dbVersion = rs.getInt(5);
                    this.context.decodeCharset = rs.getString(6);
                    this.context.decodeNcharset = rs.getString(7);
                }
            }
            this.context.dataFiles = new ArrayList<>();
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(AppConfig.DBR_FILES_QUERY)) {
                while (rs.next()) {
                    FileSettings fs = new FileSettings();
                    fs.fileNo = rs.getInt(1);
                    fs.rfileNo = rs.getLong(2);
                    fs.tablespaceNo = rs.getLong(3);
                    fs.blockSize = rs.getInt(4);
                    fs.fileOffset = rs.getInt(5);
                    fs.name = rs.getString(7);
                    this.context.headerOffset = rs.getLong(8);
                    this.context.dataFiles.add(fs);
                }
            }
            this.context.dictEntries = new LinkedList<>();
            this.context.csvWriter = new CsvWriter2();
            this.context.blockAnalyzer = this.context.createParser(this.context.dbVersion);
            // What an unload on this instance reads, as the datafile constructors set it (the data
            // bridge's worker-local instance unloads through it).
            this.context.dataBuffer = java.nio.ByteBuffer.allocate(8192);
            this.context.scanState = new ScanState();
            this.context.columnSeparator = " ";
            this.context.quoteChar = "\"";
            // The data directory of the capture the SQLite file belongs to (PathResolver's layout).
            this.context.dataDirPath = this.context.dataDirPath + "/" + new File(sqliteName).getName() + "/";
            if (dbName != null) {
                HashSet<String> names = new HashSet<>();
                names.add(dbName);
                AppConfig.setLicenceKeys(names);
            }
            this.context.recoverySucceeded = true;
        } catch (SQLException | RuntimeException e) {
            LOG.error("cannot load the dictionary {}: {}", sqliteName, e.getMessage());
        }
    }

    /** Writes a result set as an unloaded .dat file: quoted values separated by the separator. */
    void writeResultSet(String owner, String table, String partition, String fileName, ResultSet rs, String sep, int colCount, String charset, String ncharset) throws Exception {
        String quote = this.context.quoteChar != null ? this.context.quoteChar : "\"";
        try (FileWriter out = new FileWriter(fileName)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= colCount; i++) {
                    String v = rs.getString(i);
                    sb.append(quote).append(v == null ? "" : v).append(quote).append(sep);
                }
                out.write(sb.append('\n').toString());
            }
        }
    }
}
