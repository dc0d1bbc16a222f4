package solsara;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only queries on the dictionary SQLite file ({@code <sqlitePath>.db}): type names, templates
 * from column lists, the tables found by the scan and the dictionary's tables and columns.
 */
class DataStatsReader {
    private static final Logger LOG = LoggerFactory.getLogger(DataStatsReader.class);
    private final DbRecoverer context;
    private String lastTemplatePath = null;

    DataStatsReader(DbRecoverer context) {
        this.context = context;
    }

    private Connection open() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + this.context.sqlitePath + ".db");
    }

    private String scanTable(String suffix) {
        return "dbr_non_bts_ext_" + this.context.currentDbName + suffix;
    }

    int countStatementRows(String sql, Statement statement) {
        try (ResultSet rs = statement.executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            LOG.error("count failed: {}", e.getMessage());
            return -1;
        }
    }

    /**
     * Registers columns start..start+count-1 as a template of schema.table; with append the
     * columns are added as the next section of the template created last (cluster key first).
     */
    boolean loadCsvTable(String schema, String table, ArrayList names, ArrayList types, ArrayList scales, boolean append, int start, int count) {
        ArrayList<String> n = new ArrayList<>();
        ArrayList<String> t = new ArrayList<>();
        for (int i = start; i < start + count; i++) {
            n.add(((String) names.get(i)).replace(' ', '_').replace('\t', '_'));
            t.add(columnTypeName((Integer) types.get(i), scales, i));
        }
        ColumnTemplateFactory factory = ColumnTemplateFactory.getInstance();
        if (append && this.lastTemplatePath != null) {
            return factory.writeTemplate(this.lastTemplatePath, table, n, t);
        }
        this.lastTemplatePath = ColumnTemplateFactory.buildTemplatePath(schema, table);
        return factory.createTemplate(schema, table, n, t, null) != null;
    }

    /** Oracle type# to the template's type name; charset form 2 in forms selects the N types. */
    String columnTypeName(int typeCode, ArrayList forms, int index) {
        boolean national = forms != null && index < forms.size() && forms.get(index) != null && "2".equals(forms.get(index).toString());
        switch (typeCode) {
            case 1:
                return national ? "NVARCHAR2" : "VARCHAR2";
            case 96:
                return national ? "NCHAR" : "CHAR";
            case 2:
                return "NUMBER";
            case 8:
                return "LONG";
            case 12:
                return "DATE";
            case 23:
                return "RAW";
            case 24:
                return "LONG RAW";
            case 112:
                return "CLOB";
            case 113:
                return "BLOB";
            case 180:
                return "TIMESTAMP";
            case 181:
                return "TIMESTAMP WITH TIME ZONE";
            case 231:
                return "TIMESTAMP WITH LOCAL TIME ZONE";
            case -2:
                return "IGNORE";
            default:
                return "HEXRAW";
        }
    }

    /** The "create table" text of a table from its column lists. */
    String buildSegmentSql(String table, ArrayList names, ArrayList types, ArrayList precisions, ArrayList scales) {
        StringBuilder sb = new StringBuilder("create table ").append(table).append(" (");
        for (int i = 0; i < names.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(names.get(i)).append(' ').append(columnTypeName((Integer) types.get(i), scales, i));
        }
        return sb.append(")").toString();
    }

    private ArrayList<String[]> query(String sql, Object... params) {
        ArrayList<String[]> rows = new ArrayList<>();
        try (Connection conn = open(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    String[] row = new String[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            LOG.error("{}: {}", sql, e.getMessage(), e);
        }
        return rows;
    }

    /** Rows of the scan's analysis results. */
    ArrayList getDataStats(boolean refresh) {
        return query("select * from " + scanTable(AppConfig.STATS_ANALYSIS_TABLE_NAME));
    }

    /** The objects the scan found: data object id and table number per row of _st_obj_info. */
    List<ObjectName> getTableColumns(boolean refresh) {
        List<ObjectName> out = new ArrayList<>();
        for (String[] r : query("select id, dataobjid, tabno from " + scanTable(AppConfig.STATS_OBJ_INFO_TABLE_NAME) + " order by id")) {
            out.add(new ObjectName("OBJ" + r[1] + "_" + r[2], Long.parseLong(r[1]), 1, 0));
        }
        return out;
    }

    /** True when the scan registered the object (data object id, table#). */
    boolean hasRows(long objId, int tabNo) {
        return getTableRowCount(objId, tabNo) >= 0;
    }

    /** The id of the object's row in _st_obj_info, or -1 when the scan did not find it. */
    long getTableRowCount(long objId, int tabNo) {
        ArrayList<String[]> rows = query("select id from " + scanTable(AppConfig.STATS_OBJ_INFO_TABLE_NAME) + " where dataobjid = ? and tabno = ?", objId, tabNo);
        return rows.isEmpty() ? -1L : Long.parseLong(rows.get(0)[0]);
    }

    ArrayList getTableStats(long objId, int tabNo) {
        long id = getTableRowCount(objId, tabNo);
        return query("select * from " + scanTable(AppConfig.STATS_COL_TYPES_TABLE_NAME) + " where id = ?", id);
    }

    boolean hasTableData(long objId, int tabNo, String name) {
        return !getTableStats(objId, tabNo).isEmpty();
    }

    /** The LOB id of the object's first scanned LOB page, or null. */
    String queryLobSegment(Connection conn, long objId, long lobId) {
        try (PreparedStatement ps = conn.prepareStatement("select lobID from dbr_scanned_lob_page where segObjNO = ? limit 1")) {
            ps.setLong(1, objId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    String getObjectName(long objId) {
        ArrayList<String[]> rows = query("select dbr_name from dbr_obj where dbr_obj = ?", objId);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** Owner, table, property, partitioned and IOT of every table in the dictionary. */
    ArrayList getTableList() {
        return query("select user_name, table_name, property, PARTITIONED, IOT from dbr_tables_collection");
    }

    /** Name and type# of the columns of a table (name or owner.name), in segment column order. */
    ArrayList getColumnsFor(String table) {
        int dot = table.indexOf('.');
        if (dot > 0) {
            return getTableColumnNames(table.substring(0, dot), table.substring(dot + 1));
        }
        return query("select c.dbr_name, c.dbr_type from dbr_obj o, dbr_col c where c.dbr_obj = o.dbr_obj and upper(o.dbr_name) = upper(?) order by c.dbr_segcol", table);
    }

    ArrayList getTableColumnNames(String owner, String table) {
        return query("select c.dbr_name, c.dbr_type from dbr_user u, dbr_obj o, dbr_col c where o.dbr_owner = u.dbr_user and c.dbr_obj = o.dbr_obj"
                + " and upper(u.dbr_name) = upper(?) and upper(o.dbr_name) = upper(?) order by c.dbr_segcol", owner, table);
    }

    /** The table name of a "create table NAME (...)" text. */
    String currentDdlName(String src) {
        String s = src.trim();
        int p = s.indexOf('(');
        String head = p > 0 ? s.substring(0, p).trim() : s;
        int sp = head.lastIndexOf(' ');
        return sp >= 0 ? head.substring(sp + 1) : head;
    }

    String getDecodedCharset() {
        return this.context.decodeCharset;
    }

    BootstrapEntry getBootstrapEntry(String owner, String table) {
        for (BootstrapEntry e : this.context.dictEntries) {
            if (e.tableName != null && e.tableName.equalsIgnoreCase(table) && (owner == null || owner.equalsIgnoreCase(e.schemaName))) {
                return e;
            }
        }
        return null;
    }

    boolean hasColumnStats(String owner, String table) {
        return !getTableColumnNames(owner, table).isEmpty();
    }
}
