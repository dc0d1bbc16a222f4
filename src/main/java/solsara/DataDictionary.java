/*
 * Reads a SQLite dictionary into memory and answers name lookups for redo records. load reads
 * dbr_user first so owner ids become names, then dbr_obj rows become tables, dbr_tab marks more of
 * them clustered, dbr_col attaches columns, and database facts come last. Every table sits in two
 * maps, byObj and byDataObj, which add fills together and applyDdl empties together. Each lookup
 * first turns an undo/redo pair into an obj# and a dataobj# with firstPositive, then finds the
 * table through table(int, int).
 */
package solsara;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Owners, tables and columns of a database, loaded from the SQLite dictionary the unloader writes
 * (dbr_user, dbr_obj, dbr_tab, dbr_col; dbr_work_mode and dbr_props when present). Redo records
 * name objects by obj# or dataobj#; a lookup tries each number in both roles.
 */
public class DataDictionary {

    /**
     * Shared instance from defaultInstance; load always builds a new dictionary, so this one holds
     * no tables.
     */
    private static final DataDictionary DEFAULT = new DataDictionary();
    /**
     * Group 1 is the optional owner and group 2 the table, with quotes optional: "drop table
     * \"SCOTT\".\"EMP\" purge" gives SCOTT and EMP.
     */
    private static final Pattern DROP_TABLE = Pattern.compile(
        "^\\s*DROP\\s+TABLE\\s+(?:\"?(\\w+)\"?\\.)?\"?(\\w+)\"?", Pattern.CASE_INSENSITIVE);

    private final Map<Integer, Table> byObj = new HashMap<>();
    /**
     * Several tables can share one data object, so each dataobj# maps to a list kept in load
     * order; lookups by dataobj# take its first entry.
     */
    private final Map<Integer, List<Table>> byDataObj = new HashMap<>();
    /**
     * These four stay null unless dbr_work_mode or dbr_props supplies them.
     */
    private String databaseName;
    private Integer dbVersion;
    private String charset;
    private String nationalCharset;

    /** A column of a table: col#, Oracle type code, length, name and charset form (2 = NCHAR). */
    public static class ColumnMapping {
        public int columnId;
        public int dataType;
        public int dataLength;
        public String columnName;
        public int charsetForm;
    }

    /**
     * One dbr_obj row; clustered is set when dbr_type is 3 or when dbr_tab gives a nonzero
     * dbr_bobj.
     */
    private static class Table {
        int obj;
        int dataObj;
        String owner;
        String name;
        boolean clustered;
        /**
         * Keyed by segment column number, or by col# when the segment column is not positive.
         */
        final Map<Integer, ColumnMapping> bySegCol = new HashMap<>();
    }

    public static DataDictionary empty() {
        return new DataDictionary();
    }

    public static DataDictionary defaultInstance() {
        return DEFAULT;
    }

    /** Loads a dictionary file; a path that is not an existing file is refused. */
    public static DataDictionary load(String path) throws SQLException, IOException {
        if (path == null || !new File(path).isFile()) {
            throw new IOException("Dictionary file not found: " + path);
        }
        DataDictionary dict = new DataDictionary();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path);
             Statement st = conn.createStatement()) {
            Map<Integer, String> users = new HashMap<>();
            // Read before dbr_obj so dbr_owner ids can be turned into names; an id missing here
            // leaves the table's owner null.
            try (ResultSet rs = st.executeQuery("select dbr_user, dbr_name from dbr_user")) {
                while (rs.next()) {
                    users.put(rs.getInt(1), rs.getString(2));
                }
            }
            // Only rows of dbr_type 2 or 3 become tables; a dbr_col row of any other object is
            // skipped below.
            try (ResultSet rs = st.executeQuery("select dbr_obj, dbr_dataobj, dbr_owner, dbr_name, dbr_type from dbr_obj where dbr_type in (2, 3)")) {
                while (rs.next()) {
                    Table t = new Table();
                    t.obj = rs.getInt(1);
                    t.dataObj = rs.getInt(2);
                    t.owner = users.get(rs.getInt(3));
                    t.name = rs.getString(4);
                    t.clustered = rs.getInt(5) == 3;
                    dict.add(t);
                }
            }
            // dbr_tab may be absent, so it is checked for first; only rows whose obj# was loaded
            // above are marked.
            if (hasTable(st, "dbr_tab")) {
                try (ResultSet rs = st.executeQuery("select dbr_obj from dbr_tab where dbr_bobj is not null and dbr_bobj != 0")) {
                    while (rs.next()) {
                        Table t = dict.byObj.get(rs.getInt(1));
                        if (t != null) {
                            t.clustered = true;
                        }
                    }
                }
            }
            try (ResultSet rs = st.executeQuery("select dbr_obj, dbr_col, dbr_segcol, dbr_name, dbr_type, dbr_length, dbr_charsetform from dbr_col")) {
                while (rs.next()) {
                    Table t = dict.byObj.get(rs.getInt(1));
                    if (t != null) {
                        ColumnMapping c = new ColumnMapping();
                        c.columnId = rs.getInt(2);
                        c.columnName = rs.getString(4);
                        c.dataType = rs.getInt(5);
                        c.dataLength = rs.getInt(6);
                        c.charsetForm = rs.getInt(7);
                        // Example: segcol 5 gives key 5; segcol 0 with col# 4 gives key 4. A later
                        // row with the same key replaces the earlier one.
                        t.bySegCol.put(rs.getInt(3) > 0 ? rs.getInt(3) : c.columnId, c);
                    }
                }
            }
            dict.loadDatabaseFacts(st);
        }
        return dict;
    }

    private void loadDatabaseFacts(Statement st) throws SQLException {
        if (hasTable(st, "dbr_work_mode")) {
            try (ResultSet rs = st.executeQuery("select dbName, dbVersion, charEncoding, nCharEncoding from dbr_work_mode")) {
                if (rs.next()) {
                    databaseName = rs.getString(1);
                    // getInt turns SQL NULL into 0, so the value is checked with getObject first
                    // and a NULL stays null.
                    dbVersion = rs.getObject(2) != null ? rs.getInt(2) : null;
                    charset = rs.getString(3);
                    nationalCharset = rs.getString(4);
                }
            }
        }
        if (hasTable(st, "dbr_props")) {
            try (ResultSet rs = st.executeQuery("select dbr_name, dbr_value from dbr_props")) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    // Oracle's names win over dbr_work_mode's, which are the Java decode charsets.
                    if ("NLS_CHARACTERSET".equalsIgnoreCase(name)) {
                        charset = rs.getString(2);
                    } else if ("NLS_NCHAR_CHARACTERSET".equalsIgnoreCase(name)) {
                        nationalCharset = rs.getString(2);
                    } else if ("GLOBAL_DB_NAME".equalsIgnoreCase(name) && databaseName == null) {
                        databaseName = rs.getString(2);
                    }
                }
            }
        }
    }

    private static boolean hasTable(Statement st, String name) throws SQLException {
        // The table name is bound as a parameter; true as soon as sqlite_master has one matching
        // row.
        try (PreparedStatement ps = st.getConnection().prepareStatement(
                "select 1 from sqlite_master where type = 'table' and name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private void add(Table t) {
        // A repeated obj# replaces the earlier entry here, while its list entry is appended.
        byObj.put(t.obj, t);
        byDataObj.computeIfAbsent(t.dataObj, k -> new ArrayList<>()).add(t);
    }

    /** A DB name reduced to its first label, upper case: "orcl.example.com" gives "ORCL". */
    public static String dbNameOf(String name) {
        if (name == null) {
            return null;
        }
        // NUL characters are removed before trimming, so " orcl.x\0" gives "ORCL"; a name that is
        // only NULs or blanks gives null.
        String s = name.replace("\0", "").trim();
        int dot = s.indexOf('.');
        if (dot >= 0) {
            s = s.substring(0, dot);
        }
        return s.isEmpty() ? null : s.toUpperCase(Locale.ROOT);
    }

    /** First positive obj# of the two records (their own, then the one carried from the 5.1); 0 if none. */
    public static int resolveObjNumber(RedoRecord undo, RedoRecord redo) {
        // Checked in this order: undo's own, undo's alt, redo's own, redo's alt. With undo 0/0 and
        // redo 0/7 the result is 7; a null record adds two zeros.
        return firstPositive(undo != null ? undo.objectNumber : 0, undo != null ? undo.altObjectNumber : 0,
            redo != null ? redo.objectNumber : 0, redo != null ? redo.altObjectNumber : 0);
    }

    /** Same as resolveObjNumber for the data object number. */
    public static int resolveObjectId(RedoRecord undo, RedoRecord redo) {
        return firstPositive(undo != null ? undo.dataObjectNumber : 0, undo != null ? undo.altDataObjectNumber : 0,
            redo != null ? redo.dataObjectNumber : 0, redo != null ? redo.altDataObjectNumber : 0);
    }

    /**
     * Zero and negative values are skipped, so 0 can only mean that none was found.
     */
    private static int firstPositive(int... values) {
        for (int v : values) {
            if (v > 0) {
                return v;
            }
        }
        return 0;
    }

    public boolean isEmpty() {
        return byObj.isEmpty();
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /** The dictionary's database version (dbr_work_mode.dbVersion), or null. */
    public Integer getDbid() {
        return dbVersion;
    }

    public String getCharset() {
        return charset;
    }

    public String getNationalCharset() {
        return nationalCharset;
    }

    /**
     * The obj# is tried before the dataobj#, and each number is looked up first as an obj# and
     * then as a dataobj#. With obj 0 and dataobj 500, where 500 is only a data object, the first
     * table of its list is returned.
     */
    private Table table(int objNumber, int dataObjNumber) {
        for (int n : new int[] {objNumber, dataObjNumber}) {
            if (n <= 0) {
                continue;
            }
            Table t = byObj.get(n);
            if (t == null && byDataObj.containsKey(n)) {
                t = byDataObj.get(n).get(0);
            }
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private Table table(RedoRecord a, RedoRecord b) {
        return table(resolveObjNumber(a, b), resolveObjectId(a, b));
    }

    /** Puts owner and table name on the row when the object is known. */
    public void annotate(LogMinerContentsRecord c, RedoRecord undo, RedoRecord redo) {
        Table t = table(undo, redo);
        if (t != null) {
            c.withTable(t.owner, t.name, null);
        }
    }

    /** Applies DROP TABLE to the loaded tables; true when a table was removed. */
    public boolean applyDdl(String sql) {
        // A null or non-matching statement changes nothing and returns false.
        Matcher m = sql != null ? DROP_TABLE.matcher(sql) : null;
        if (m == null || !m.find()) {
            return false;
        }
        // Table names match ignoring case; with no owner in the statement the first match in
        // HashMap order is taken, which is arbitrary when two owners have that table.
        Table drop = byObj.values().stream()
            .filter(t -> t.name.equalsIgnoreCase(m.group(2)) && (m.group(1) == null || m.group(1).equalsIgnoreCase(t.owner)))
            .findFirst().orElse(null);
        if (drop == null) {
            return false;
        }
        byObj.remove(drop.obj);
        // Returning null removes the key, so no empty list is left behind for isClusterSegment to
        // count.
        byDataObj.computeIfPresent(drop.dataObj, (k, v) -> {
            v.remove(drop);
            return v.isEmpty() ? null : v;
        });
        return true;
    }

    /** True when the data object is a cluster or holds several tables. */
    public boolean isClusterSegment(RedoRecord undo, RedoRecord redo) {
        Table t = table(undo, redo);
        // A data object whose list holds more than one table counts as a cluster even when no
        // table was marked clustered.
        return t != null && (t.clustered || byDataObj.getOrDefault(t.dataObj, List.of()).size() > 1);
    }

    /** Column by zero-based position in the row piece (segment column n + 1). */
    public ColumnMapping findColumnMapping(int objNumber, int dataObjNumber, int columnIndex) {
        Table t = table(objNumber, dataObjNumber);
        // Index 0 looks up segment column 1.
        return t != null ? t.bySegCol.get(columnIndex + 1) : null;
    }

    public ColumnMapping findColumnMapping(RedoRecord companion, RedoRecord primary, int columnNo) {
        // The companion's numbers are checked before the primary's, as resolveObjNumber checks
        // undo before redo.
        return findColumnMapping(resolveObjNumber(companion, primary), resolveObjectId(companion, primary), columnNo);
    }

    public ColumnMapping lookupColumnMapping(int objectNumber, int dataObjectNumber, int columnNo) {
        return findColumnMapping(objectNumber, dataObjectNumber, columnNo);
    }

    /** "OWNER"."TABLE", or the fallback when the object is unknown. */
    public String resolveTableName(RedoRecord companion, RedoRecord primary, String fallback) {
        Table t = table(companion, primary);
        if (t == null) {
            return fallback;
        }
        // Owner SCOTT and table EMP give "SCOTT"."EMP"; a null owner gives just "EMP".
        return (t.owner != null ? quote(t.owner) + "." : "") + quote(t.name);
    }

    public String resolveColumnName(RedoRecord companion, RedoRecord primary, int columnNo, String fallback) {
        ColumnMapping c = findColumnMapping(companion, primary, columnNo);
        return c != null && c.columnName != null ? quote(c.columnName) : fallback;
    }

    private static String quote(String name) {
        // Embedded double quotes are doubled: a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
