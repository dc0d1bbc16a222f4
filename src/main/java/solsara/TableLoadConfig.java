/*
 * Holds the settings for loading one table: target credentials and URL; target table, tablespace,
 * column names and types; source owner and table; LOB options; row and filter options; and a
 * one-shot truncate flag. OracleTableWriter reads it through DbRecoverer.getThreadLoadConfig. copy
 * returns a separate instance whose arrays and lists can be changed without touching the source.
 */
package solsara;

import java.util.ArrayList;

public class TableLoadConfig {
    public static String defaultUrl = null;
    public static String defaultUser = null;

    /**
     * Final and created with the config, so setTableMeta and copy fill its fields rather than
     * replacing it; getTableMeta returns this same object, so changes made through it show in the
     * config.
     */
    private final TableMeta meta = new TableMeta();

    private String userName = null;
    private String password = null;
    private String url = null;
    private String[] columnNames = null;
    private String[] columnTypes = null;
    private String tableName = null;
    private String partitionName = null;
    private String tablespace = null;
    private String unloadOwner = null;
    private String unloadTableName = null;
    /**
     * Set to -1 by the constructor until setDataBridgeWorkMode is called.
     */
    private int dataBridgeWorkMode;
    private String extraInfo = null;
    private boolean skipBadRows = false;
    private boolean truncateRequested = false;
    private ArrayList lobList = null;
    private ArrayList lobPartitionList = null;
    private int lobIndexColumn = -1;
    private boolean useParallel = false;
    private String prefix = null;
    private String suffix = null;
    private boolean skipLoad = false;
    private String sourceFilter = null;
    private long rowLimit = -1;

    public TableLoadConfig() {
        dataBridgeWorkMode = -1;
    }

    /**
     * Arrays are cloned and the LOB lists are copied into new ArrayLists, so adding, removing or
     * replacing entries in the copy leaves this config unchanged; the list elements themselves and
     * all strings are shared.
     */
    public TableLoadConfig copy() {
        final TableLoadConfig clone = new TableLoadConfig();
        clone.meta.seqid = this.meta.seqid;
        clone.meta.dk = this.meta.dk;
        clone.meta.tabno = this.meta.tabno;
        clone.meta.dg = this.meta.dg;
        clone.meta.ep = this.meta.ep;
        clone.meta.isClusterTable = this.meta.isClusterTable;
        clone.userName = this.userName;
        clone.password = this.password;
        clone.url = this.url;
        clone.columnNames = this.columnNames == null ? null : (String[]) this.columnNames.clone();
        clone.columnTypes = this.columnTypes == null ? null : (String[]) this.columnTypes.clone();
        clone.tableName = this.tableName;
        clone.partitionName = this.partitionName;
        clone.tablespace = this.tablespace;
        clone.unloadOwner = this.unloadOwner;
        clone.unloadTableName = this.unloadTableName;
        clone.dataBridgeWorkMode = this.dataBridgeWorkMode;
        clone.extraInfo = this.extraInfo;
        clone.skipBadRows = this.skipBadRows;
        clone.truncateRequested = this.truncateRequested;
        clone.lobList = this.lobList == null ? null : new ArrayList(this.lobList);
        clone.lobPartitionList = this.lobPartitionList == null ? null : new ArrayList(this.lobPartitionList);
        clone.lobIndexColumn = this.lobIndexColumn;
        clone.useParallel = this.useParallel;
        clone.prefix = this.prefix;
        clone.suffix = this.suffix;
        clone.skipLoad = this.skipLoad;
        clone.sourceFilter = this.sourceFilter;
        clone.rowLimit = this.rowLimit;
        return clone;
    }

    /**
     * Stores the arrays themselves, not copies, so later changes by the caller show through
     * getColumnNames and getColumnTypes.
     */
    public void setTable(String tableName, String tablespace, String[] columnNames, String[] columnTypes) {
        this.tableName = tableName;
        this.tablespace = tablespace;
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
    }

    public void setUnloadTableInfo(String owner, String tableName) {
        this.unloadOwner = owner;
        this.unloadTableName = tableName;
    }

    public String getUnloadOwner() {
        return this.unloadOwner;
    }

    public String getUnloadTableName() {
        return this.unloadTableName;
    }

    public void setTableMeta(long seqid, long dk, int tabno, String dg, String ep, boolean isClusterTable) {
        this.meta.seqid = seqid;
        this.meta.dk = dk;
        this.meta.tabno = tabno;
        this.meta.dg = dg;
        this.meta.ep = ep;
        this.meta.isClusterTable = isClusterTable;
    }

    public TableMeta getTableMeta() {
        return this.meta;
    }

    public String getPartitionName() {
        return this.partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public int getDataBridgeWorkMode() {
        return this.dataBridgeWorkMode;
    }

    public void setDataBridgeWorkMode(int workMode) {
        this.dataBridgeWorkMode = workMode;
    }

    public void setCredentials(String userName, String password, String url) {
        this.userName = userName;
        this.password = password;
        this.url = url;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public String[] getColumnTypes() {
        return columnTypes;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTablespace() {
        return tablespace;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public void setExtraInfo(String info) {
        this.extraInfo = info;
    }

    public boolean isSkipBadRows() {
        return this.skipBadRows;
    }

    /**
     * Turning bad-row skipping off also clears sourceFilter; turning it on leaves the filter as it
     * was.
     */
    public void setSkipBadRows(boolean skipBadRows) {
        this.skipBadRows = skipBadRows;
        if (!skipBadRows) {
            this.sourceFilter = null;
        }
    }

    public boolean isTruncateRequested() {
        return this.truncateRequested;
    }

    public void setTruncateRequested(boolean requested) {
        this.truncateRequested = requested;
    }

    /**
     * Returns the flag and clears it: with the flag set, the first call gives true and later calls
     * give false until setTruncateRequested(true) is called again.
     */
    public boolean consumeTruncateRequested() {
        final boolean val = this.truncateRequested;
        this.truncateRequested = false;
        return val;
    }

    /**
     * Stores both lists by reference; only copy makes separate lists.
     */
    public void setLobConfig(ArrayList lobList, ArrayList lobPartitionList, int lobIndexColumn,
                             boolean useParallel, String prefix, String suffix) {
        this.lobList = lobList;
        this.lobPartitionList = lobPartitionList;
        this.lobIndexColumn = lobIndexColumn;
        this.useParallel = useParallel;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public ArrayList getLobList() {
        return this.lobList;
    }

    public ArrayList getLobPartitionList() {
        return this.lobPartitionList;
    }

    public int getLobIndexColumn() {
        return this.lobIndexColumn;
    }

    public boolean isUseParallelFlag() {
        return this.useParallel;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public long getRowLimit() {
        return rowLimit;
    }

    public void setRowLimit(long rowLimit) {
        this.rowLimit = rowLimit;
    }

    public void setSkipLoad(boolean skipLoad) {
        this.skipLoad = skipLoad;
    }

    public boolean isSkipLoad() {
        return this.skipLoad;
    }

    public String getSourceFilter() {
        return sourceFilter;
    }

    public void setSourceFilter(String sourceFilter) {
        this.sourceFilter = sourceFilter;
    }
}
