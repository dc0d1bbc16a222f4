/*
 * Loads recovered rows into an Oracle table over JDBC. The constructor maps each column's type
 * name to a numeric code through AppConfig.typeMap. When any column gets code 112 or 113 (CLOB or
 * BLOB, per setValue), it creates a LobExtractor and switches to its batch size. One of the two
 * prepare methods must run next: each connects with autocommit off, probes the target table,
 * truncates or creates it, and prepares a positional insert. Callers then bind values with
 * insertValue, end each row with addRow (which flushes and commits every batchSize rows), call
 * executeBatch for the rest, and finally close.
 */
package solsara;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.DATE;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleTableWriter {
    private static final Logger LOG = LoggerFactory.getLogger(OracleTableWriter.class);

    /**
     * 0-based position of the next column to bind; setValue advances it by one for each bound
     * column and addRow resets it to 0.
     */
    private int columnIndex;
    private String[] columnNames;
    /**
     * Numeric type code for each column, taken from AppConfig.typeMap, or -1 when the type name
     * has no entry; setValue switches on this code.
     */
    private int[] columnTypes;
    private String[] columnTypeNames;
    private int columnCount;
    /**
     * Number of rows per automatic flush in addRow: SCAN_DELAY_MS by default, and SCAN_BATCH_LIMIT
     * once any LOB column is seen.
     */
    private int batchSize;
    /**
     * Rows added since the last automatic flush in addRow.
     */
    private int batchCounter;

    private Connection connection;
    private OraclePreparedStatement insertStatement;
    /**
     * Sum of the update-count array lengths from each executed batch, which gives one count per
     * row sent.
     */
    private long rowsWritten;
    /**
     * Created only when some column has code 112 or 113, so the LOB branches in setValue, which
     * are reached only for those codes, can use it without a null check.
     */
    private LobExtractor lobScanner;
    private BLOB blobLocator;
    private CLOB clobLocator;
    /**
     * Temporary LOB locators bound in the current batch, freed by freeLobs after the batch
     * commits; null when the table has no LOB column.
     */
    private ArrayList lobEntries;
    private boolean lobOnlyMode;
    /**
     * Starts true and is switched off by addRow after the first row that carried a surplus value,
     * so only that row's surplus is logged; unknownColumnFound marks such a row.
     */
    private boolean reportUnknownColumns;
    private boolean unknownColumnFound;

    /**
     * Only the column count comes from columnTemplate; names and type names come from the thread's
     * TableLoadConfig, and each array must hold at least that many entries.
     */
    public OracleTableWriter(ColumnTemplate columnTemplate) {
        this.columnIndex = 0;
        this.columnNames = null;
        this.columnTypes = null;
        this.columnTypeNames = null;
        this.columnCount = 0;
        this.batchSize = AppConfig.SCAN_DELAY_MS;
        this.batchCounter = 0;
        this.connection = null;
        this.insertStatement = null;
        this.rowsWritten = 0L;
        this.lobScanner = null;
        this.blobLocator = null;
        this.clobLocator = null;
        this.lobEntries = null;
        this.lobOnlyMode = false;
        this.reportUnknownColumns = true;
        this.unknownColumnFound = false;

        this.columnCount = columnTemplate.getColumnCount();
        this.rowsWritten = 0L;
        this.columnTypes = new int[columnCount];
        this.columnNames = DbRecoverer.getThreadLoadConfig().getColumnNames();
        this.columnTypeNames = DbRecoverer.getThreadLoadConfig().getColumnTypes();

        // Example: three columns whose type names map to codes 2, 113 and 112 give columnTypes {2,
        // 113, 112}. The second column creates the extractor and sets the batch size to
        // SCAN_BATCH_LIMIT; the third finds the extractor already set.
        for (int i = 0; i < columnCount; i++) {
            Object obj = AppConfig.typeMap.get(columnTypeNames[i]);
            if (obj != null) {
                columnTypes[i] = ((Integer) obj).intValue();
                if (lobScanner == null && (columnTypes[i] == 113 || columnTypes[i] == 112)) {
                    lobScanner = new LobExtractor();
                    batchSize = AppConfig.SCAN_BATCH_LIMIT;
                    // This is an initial capacity only; the list grows past batchSize * 2 + 1 if
                    // more LOB values arrive in one batch.
                    lobEntries = new ArrayList(batchSize * 2 + 1);
                }
            } else {
                columnTypes[i] = -1;
            }
        }
    }

    /**
     * An exception from readBlockIndexes is only logged, canUseLobIndex is still called
     * afterwards, and its result is discarded. Without LOB columns nothing happens.
     */
    public void scanLobIndex() {
        if (lobScanner != null) {
            try {
                lobScanner.readBlockIndexes(columnTypes);
            } catch (Exception e) {
                LOG.error("Exception in lob index scanning.");
                LOG.error("{}", e.getMessage());
            }
            lobScanner.canUseLobIndex();
        }
    }

    /**
     * Same pattern as scanLobIndex, using loadBlockIndexes and then canUseScanQuery, whose result
     * is discarded.
     */
    public void scanLobPages() {
        if (lobScanner != null) {
            try {
                lobScanner.loadBlockIndexes(columnTypes);
            } catch (Exception e) {
                LOG.error("Exception in lob page scan in dict mode.");
                LOG.error("{}", e.getMessage());
            }
            lobScanner.canUseScanQuery();
        }
    }

    public boolean hasLobScanner() {
        return lobScanner != null;
    }

    /**
     * Always false when there is no LOB column; otherwise returns whatever canUseScanQuery
     * reports.
     */
    public boolean isLobScanDone() {
        return lobScanner != null && lobScanner.canUseScanQuery();
    }

    /**
     * Connects, creates the target table with the widest column types if it does not exist, and
     * prepares the insert. Returns 0 on success, -1 if the driver class is missing, -2 if the
     * connection fails, -3 if table creation or truncation fails and -4 if the insert cannot be
     * prepared. On -3 and -4 the connection is closed.
     */
    public int prepareWideColumns() {
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        } catch (Exception e) {
            LOG.error("Not find Oracle JDBC driver.");
            LOG.error("{}", e.getMessage());
            return -1;
        }
        // The thread's load config supplies the credentials, table name, tablespace and one-shot
        // truncate flag.
        TableLoadConfig cfg = DbRecoverer.getThreadLoadConfig();
        try {
            this.connection = DriverManager.getConnection(cfg.getUrl(),
                    cfg.getUserName(), cfg.getPassword());
            // With autocommit off, rows become permanent only at the commits in addRow and
            // executeBatch; the extractor is handed this same connection.
            this.connection.setAutoCommit(false);
            if (lobScanner != null) {
                lobScanner.setConnection(connection);
            }
        } catch (Exception e) {
            LOG.error("Can\'t connect to required server.");
            LOG.error("{}", e.getMessage());
            return -2;
        }
        StringBuilder sb = new StringBuilder(512);
        Statement stmt = null;
        boolean tableExists = false;
        // Reading the flag also clears it in the config, so a later prepare with the same config
        // does not truncate again.
        boolean truncateFlag = cfg.consumeTruncateRequested();
        String tblName = cfg.getTableName();
        String fixedTblName = tblName;
        // Character code 32 is a space: a name such as my table is wrapped in double quotes in
        // every statement below, while names without a space stay unquoted.
        if (tblName.indexOf(32) >= 0) {
            fixedTblName = "\"" + tblName + "\"";
        }
        try {
            // The where 1 = 2 probe returns no rows and only checks that the table exists. Any
            // failure of the probe is swallowed; a failed truncate returns -3.
            // tableExists stays false only if the probe itself failed.
            stmt = this.connection.createStatement();
            sb.append("select 1 from ");
            sb.append(fixedTblName);
            sb.append(" where 1 = 2");
            ResultSet rs = stmt.executeQuery(sb.toString());
            rs.close();
            tableExists = true;
            if (truncateFlag) {
                sb.setLength(0);
                sb.append("truncate table ");
                sb.append(fixedTblName);
                try {
                    stmt.execute(sb.toString());
                } catch (Exception te) {
                    LOG.error("Can\'t truncate table!");
                    LOG.error("{}", te.getMessage());
                    try {
                        stmt.close();
                    } catch (Exception e2) {
                        // ignore
                    }
                    try {
                        this.connection.close();
                    } catch (Exception e2) {
                        // ignore
                    }
                    return -3;
                }
            }
        } catch (Exception e) {
        } finally {
            if (truncateFlag) {
                cfg.setTruncateRequested(false);
            }
        }
        // Columns are created in columnNames order, with spaces in names turned into underscores
        // (ORDER DATE becomes ORDER_DATE) and types widened by wideColumnType. For example, ID
        // number and NAME char give create table T ( ID number, NAME varchar2(4000)).
        if (!tableExists) {
            try {
                sb.setLength(0);
                sb.append("create table ");
                sb.append(fixedTblName);
                sb.append(" ( ");
                for (int i = 0; i < this.columnCount; ++i) {
                    if (i != 0) {
                        sb.append(", ");
                        sb.append(this.columnNames[i].replace(' ', '_'));
                        sb.append(' ');
                        sb.append(this.wideColumnType(this.columnTypeNames[i]));
                    } else {
                        sb.append(this.columnNames[i].replace(' ', '_'));
                        sb.append(' ');
                        sb.append(this.wideColumnType(this.columnTypeNames[i]));
                    }
                }
                sb.append(')');
                // The tablespace clause is appended only for a non-empty tablespace; otherwise
                // Oracle uses the user's default tablespace.
                String space = DbRecoverer.getThreadLoadConfig().getTablespace();
                if (space != null && !space.isEmpty()) {
                    sb.append(" tablespace ");
                    sb.append(space);
                }
                // Byte length semantics make the sizes in the create statement, such as
                // varchar2(4000), count bytes rather than characters.
                stmt.executeQuery("alter session set nls_length_semantics=BYTE");
                LOG.error("wide column mode create table statement is :  {}", sb + ";");
                stmt.executeQuery(sb.toString());
                this.connection.commit();
            } catch (Exception e) {
                LOG.error("Can\'t create table!");
                LOG.error("Creation DDL: {}", sb + ";");
                LOG.error("{}", e.getMessage());
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e2) {
                        // ignore
                    }
                }
                if (this.connection != null) {
                    try {
                        this.connection.close();
                    } catch (Exception e2) {
                        // ignore
                    }
                }
                return -3;
            }
        }

        // The statement stays open through the probe, the truncate and the create, and is closed
        // here on every path that reaches the insert.
        if (stmt != null) {
            try
            {
                stmt.close();
            }
            catch (Exception ignored)
            {
            }
        }

        sb.setLength(0);
        try
        {
            // The insert lists no columns, so the n-th placeholder fills the table's n-th column,
            // and a table that already exists must have its columns in columnNames order. Three
            // columns give insert into T values( ?,?,?).
            sb.append("insert into ");
            sb.append(fixedTblName);
            sb.append(" values( ");
            for (int i = 0; i < columnCount; i++)
            {
                if (i != 0)
                {
                    sb.append(',');
                    sb.append('?');
                }
                else
                {
                    sb.append('?');
                }
            }
            sb.append(')');
            insertStatement = (OraclePreparedStatement)connection.prepareStatement(sb.toString());
            if (lobScanner != null) {
                lobScanner.setLobStatement(insertStatement);
            }
        }
        catch (Exception e)
        {
            LOG.error("Can't generate insert statement.");
            LOG.error("Insertion SQL statement: {}", sb);
            LOG.error("{}", e.getMessage());
            LOG.error("Unexpected error", e);
            if (connection != null) {
                try{
                    connection.close();
                }catch (Exception ie) {
                    // ignore
                }
            }
            return -4;
        }
        return 0;
    }

    /**
     * Same flow and return codes as prepareWideColumns, but each column's type comes from
     * restrictColumnType, sized from the source owner, table and column. A failed create also
     * returns -3 with the connection closed.
     */
    public int prepareRestrictedColumns() {
        try
        {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception e)
        {
            LOG.error("Not find Oracle JDBC driver.");
            LOG.error("{}",e.getMessage());
            return -1;
        }
        TableLoadConfig cfg = DbRecoverer.getThreadLoadConfig();
        try
        {
            connection = DriverManager.getConnection(cfg.getUrl(), cfg.getUserName(), cfg.getPassword());
            connection.setAutoCommit(false);
            if (lobScanner != null) {
                lobScanner.setConnection(connection);
            }
        }
        catch (Exception e)
        {
            LOG.error("Can't connect to required server.");
            LOG.error("{}",e.getMessage());
            return -2;
        }
        StringBuilder sb =new StringBuilder(512);
        Statement stmt = null;
        boolean tableExists =false;
        boolean truncateFlag = cfg.consumeTruncateRequested();
        String tblName = cfg.getTableName();
        String fixedTblName = tblName;
        if (tblName.indexOf(' ') >= 0) {
            fixedTblName = "\"" + tblName + "\"";
        }
        try
        {
            stmt = connection.createStatement();
            sb.append("select 1 from ");
            sb.append(fixedTblName);
            sb.append(" where 1 = 2");
            ResultSet rs = stmt.executeQuery(sb.toString());
            rs.close();
            tableExists =true;
            if (truncateFlag) {
                sb.setLength(0);
                sb.append("truncate table ");
                sb.append(fixedTblName);
                try {
                    stmt.execute(sb.toString());
                } catch (Exception te) {
                    LOG.error("Can't truncate table!");
                    LOG.error("{}", te.getMessage());
                    try{
                        stmt.close();
                    }catch(Exception ie){}
                    try{
                        connection.close();
                    }catch(Exception ie){}
                    return -3;
                }
            }
        }
        catch (Exception e)
        {
        } finally {
            if (truncateFlag) {
                cfg.setTruncateRequested(false);
            }
        }

        if(!tableExists){
            try
            {
                sb.setLength(0);
                sb.append("create table ");
                sb.append(fixedTblName);
                sb.append(" ( ");
                for(int i=0; i<columnCount; ++i)
                {
                    if(i !=0)
                    {
                        sb.append(", ");
                        sb.append(columnNames[i].replace(' ', '_'));
                        sb.append(' ');
                        sb.append(restrictColumnType(cfg.getUnloadOwner(), cfg.getUnloadTableName(), columnNames[i], columnTypeNames[i]));
                    }
                    else
                    {
                        sb.append(columnNames[i].replace(' ', '_'));
                        sb.append(' ');
                        sb.append(restrictColumnType(cfg.getUnloadOwner(), cfg.getUnloadTableName(), columnNames[i], columnTypeNames[i]));
                    }
                }
                sb.append(')');
                String space = DbRecoverer.getThreadLoadConfig().getTablespace();
                if(space !=null && !space.isEmpty())
                {
                    sb.append(" tablespace ");
                    sb.append(space);
                }
                stmt.executeQuery("alter session set nls_length_semantics=BYTE");
                LOG.error("restrict mode create table statement is :  {}", sb + ";");
                stmt.executeQuery(sb.toString());
                connection.commit();

            }catch (Exception e)
            {
                LOG.error("failed to create table in restrict mode, will create it with wide column");
                LOG.error("Creation DDL: {}",sb + ";");
                LOG.error("{}", e.getMessage());
                if(stmt != null){
                    try{
                        stmt.close();
                    }catch(Exception ie){}
                }
                if(connection != null){
                    try{
                        connection.close();
                    }catch(Exception ie){}
                }
                return -3;
            }
        }

        if(stmt !=null)
        {
            try
            {
                stmt.close();
            }
            catch (Exception ignored)
            {
            }
        }

        sb.setLength(0);
        try
        {
            sb.append("insert into ");
            sb.append(fixedTblName);
            sb.append(" values( ");
            for (int i = 0; i < columnCount; i++)
            {
                if (i != 0)
                {
                    sb.append(',');
                    sb.append('?');
                }
                else
                {
                    sb.append('?');
                }
            }
            sb.append(')');
            insertStatement = (OraclePreparedStatement)connection.prepareStatement(sb.toString());
            if (lobScanner != null) {
                lobScanner.setLobStatement(insertStatement);
            }
        }
        catch (Exception e)
        {
            LOG.error("Can't generate insert statement.");
            LOG.error("Insertion SQL statement: {}", sb);
            LOG.error("{}", e.getMessage());
            LOG.error("Unexpected error", e);
            if (connection != null) {
                try{
                    connection.close();
                }catch (Exception ie) {
                    // ignore
                }
            }
            return -4;
        }
        return 0;
    }

    /**
     * Maps a type name to a size large enough for any value: char types become varchar2(4000) or
     * nvarchar2(2000), raw becomes RAW(2000), ignore becomes varchar2(1) and unknown becomes
     * varchar2(4000). Any other name, such as number or date, is used as written, and matching
     * ignores case.
     */
    private String wideColumnType(String type) {
        if (type.equalsIgnoreCase("varchar2")) {
            return "varchar2(4000)";
        }
        if (type.equalsIgnoreCase("char")) {
            return "varchar2(4000)";
        }
        if (type.equalsIgnoreCase("nchar")) {
            return "nvarchar2(2000)";
        }
        if (type.equalsIgnoreCase("nvarchar2")) {
            return "nvarchar2(2000)";
        }
        if (type.equalsIgnoreCase("raw")) {
            return "RAW(2000)";
        }
        if (type.equalsIgnoreCase("ignore")) {
            return "varchar2(1)";
        }
        if (type.equalsIgnoreCase("unknown")) {
            return "varchar2(4000)";
        }
        return type;
    }

    /**
     * Sizes each column like its source column. Table and column names are upper-cased before the
     * three fixed overrides, so a lower-case source$ with column source of type varchar2 also gets
     * varchar2(4000).
     */
    private String restrictColumnType(String owner, String unloadTableName, String unloadColumnName, String columnType) {
        String tblNoIndex = unloadTableName.toUpperCase();
        String colNoIndex = unloadColumnName.toUpperCase();
        if ("SOURCE$".equals(tblNoIndex) && "SOURCE".equals(colNoIndex) && columnType.equalsIgnoreCase("varchar2")) {
            return "varchar2(4000)";
        }
        if ("TRIGGER$".equals(tblNoIndex) && columnType.equalsIgnoreCase("varchar2")
                && ("WHENCLAUSE".equals(colNoIndex) || "DEFINITION".equals(colNoIndex)
                || "REFOLDNAME".equals(colNoIndex) || "REFNEWNAME".equals(colNoIndex)
                || "REFPRTNAME".equals(colNoIndex))) {
            return "varchar2(4000)";
        }
        if ("COLTYPE$".equals(tblNoIndex) && "INTCOL#S".equals(colNoIndex) && columnType.equalsIgnoreCase("raw")) {
            return "RAW(2000)";
        }

        // Both lookups run for every column that reaches here, whatever its type. nchar and
        // nvarchar2 halve the length, so 40 gives nchar(20). For number, a spec of (10,2) gives
        // number(10,2), while a spec containing float is returned on its own.
        int dataLength = DbRecoverer.getCharLength(owner, unloadTableName, unloadColumnName);
        String numberSpec = DbRecoverer.getNumberPrecisionScale(owner, unloadTableName, unloadColumnName);
        if (columnType.equalsIgnoreCase("number")) {
            if (numberSpec.contains("float")) {
                return numberSpec;
            }
            return "number" + numberSpec;
        }
        if (columnType.equalsIgnoreCase("varchar2")) {
            return "varchar2(" + dataLength + ")";
        }
        if (columnType.equalsIgnoreCase("char")) {
            return "char(" + dataLength + ")";
        }
        if (columnType.equalsIgnoreCase("nchar")) {
            return "nchar(" + dataLength / 2 + ")";
        }
        if (columnType.equalsIgnoreCase("nvarchar2")) {
            return "nvarchar2(" + dataLength / 2 + ")";
        }
        if (columnType.equalsIgnoreCase("raw")) {
            return "RAW(" + dataLength + ")";
        }
        if (columnType.equalsIgnoreCase("ignore")) {
            return "varchar2(1)";
        }
        if (columnType.equalsIgnoreCase("unknown")) {
            return "varchar2(4000)";
        }
        return columnType;
    }

    /**
     * Binds one value to the next column. A bind SQLException is logged and the column gets NULL
     * instead; a second failure on that NULL propagates. An ArrayIndexOutOfBoundsException means
     * the row has more values than columns: the value is dropped and columnIndex stays past the
     * end.
     */
    public void insertValue(String value) throws SQLException {
        int startIndex = columnIndex;
        try {
            setValue(value);
        } catch (SQLException e) {
            LOG.error("Exception to insert value to table, try to insert NULL instead.");
            LOG.error("Column content: {} for col# {}", value, columnIndex);
            LOG.error("{}", e.getMessage());

            // The failure may come before or after the bind advanced columnIndex. Restoring the
            // index held on entry puts the NULL in that same column and keeps later values aligned.
            columnIndex = startIndex;
            setValue(null);
        } catch (ArrayIndexOutOfBoundsException e) {
            if (reportUnknownColumns) {
                unknownColumnFound = true;
                LOG.error("Find unrecognized column, data is:  ");
                LOG.error("{}", value);
            }
        }
    }

    /**
     * Accepts hex of any length; used for raw columns, and null passes through as null.
     */
    private static final byte[] hexToBytes(String s) {
        return s == null ? null : HexUtil.hexString2Bytes(s);
    }

    /**
     * Converts hex string to bytes, but only if the length of the string
     * matches one of the provided lengths. Otherwise returns null.
     */
    private static final byte[] hexToBytesChecked(String s, int... lengths) {
        if (s == null) return null;
        int len = s.length();
        for (int l : lengths) {
            if (len == l) return HexUtil.hexString2Bytes(s);
        }
        return null;
    }

    /**
     * Pads missing trailing columns with NULL, so five columns with three values bound get two
     * nulls, then adds the row to the batch. Every batchSize rows the batch runs and commits, and
     * only then are that batch's temporary LOBs freed.
     */
    public void addRow() throws SQLException {
        int fill = columnCount - columnIndex;
        for (int i = 0; i < fill; ++i) {
            setValue(null);
        }
        columnIndex = 0;
        insertStatement.addBatch();
        ++batchCounter;
        if (batchCounter >= batchSize) {
            batchCounter = 0;
            int[] result = insertStatement.executeBatch();
            connection.commit();
            if (lobEntries != null) {
                freeLobs();
            }
            rowsWritten += result.length;
            result = null;
        }

        // After a row with a surplus value is finished, reporting stays off for the rest of this
        // writer's life.
        if (unknownColumnFound) {
            reportUnknownColumns = false;
            unknownColumnFound = false;
        }
    }

    /**
     * Each case binds at ++columnIndex, turning the 0-based array position into the 1-based JDBC
     * parameter index: at columnIndex 2 it binds parameter 3 and leaves columnIndex at 3. A code
     * with no case binds nothing and leaves columnIndex unchanged.
     */
    private void setValue(String strValue) throws SQLException {
        switch (columnTypes[columnIndex]) {
            case 1:
            case 96:
            case 10000:
            case 10001:
                {
                    insertStatement.setString(++columnIndex, strValue);
                }
                break;

            // Code -2 always binds NULL, whatever value is passed.
            case -2:
                {
                    insertStatement.setString(++columnIndex, null);
                }
                break;

            case -1:    // type name not found in the type map
                {
                    insertStatement.setString(++columnIndex, strValue);
                }
                break;

            // Parses the text into an oracle.sql.NUMBER; null binds a NULL NUMBER.
            case 2: // number
                {
                    if (strValue != null) {
                        NUMBER num = new NUMBER(strValue);
                        insertStatement.setNUMBER(++columnIndex, num);
                    } else {
                        insertStatement.setNUMBER(++columnIndex, null);
                    }
                }
                break;

            // Only a 14-character hex string, which is 7 bytes, becomes a DATE; null or any other
            // length binds NULL.
            case 12: {   // date
                    byte[] v = hexToBytesChecked(strValue, 14);
                    insertStatement.setDATE(++columnIndex, v != null ? new DATE(v) : null);
                }
                break;

            case 23:  // raw
               {
                    byte[] v = hexToBytes(strValue);
                    insertStatement.setRAW(++columnIndex, v != null ? new RAW(v) : null);
                }
                break;

            // Accepts 22 or 14 hex characters, which are 11 or 7 bytes; any other length binds
            // NULL.
            case 180:    // timestamp
                {
                    byte[] v = hexToBytesChecked(strValue, 22, 14);
                    insertStatement.setTIMESTAMP(++columnIndex, v != null ? new TIMESTAMP(v) : null);
                }
                break;

            // Needs exactly 26 hex characters, which are 13 bytes; anything else binds NULL.
            case 181: // timestamp with time zone
                {
                    byte[] v = hexToBytesChecked(strValue, 26);
                    insertStatement.setTIMESTAMPTZ(++columnIndex, v != null ? new TIMESTAMPTZ(v) : null);
                }
                break;

            // Same length rule as the timestamp case: 22 or 14 hex characters.
            case 231: // timestamp with local time zone
                {
                    byte[] v = hexToBytesChecked(strValue, 22, 14);
                    insertStatement.setTIMESTAMPLTZ(++columnIndex, v != null ? new TIMESTAMPLTZ(v) : null);
                }
                break;

            // The 1-based column number is stored in AppConfig before any LOB work. A value of 40
            // or more characters is written into a temporary CLOB. If that yields no locator, or
            // the value is shorter, an empty CLOB is bound and nothing is tracked; tracked
            // locators are freed after the batch commits.
            case 112:    // CLOB
                AppConfig.currentLobColumnNo = columnIndex + 1;
                if (strValue != null) {
                    if (strValue.length() >= 40) { // shorter values are incomplete LOB locators
                        lobScanner.openClobTemp();
                        lobScanner.writeAll(strValue);
                        clobLocator = lobScanner.getClob();
                        if (clobLocator != null) {
                            insertStatement.setCLOB(++columnIndex, clobLocator);
                            LobRecord entry = new LobRecord();
                            entry.isBlob = false;
                            entry.clob = clobLocator;
                            lobEntries.add(entry);
                        } else {
                            CLOB empty = CLOB.getEmptyCLOB();
                            insertStatement.setCLOB(++columnIndex, empty);
                        }
                    } else {
                        LOG.error("LOB locator is not complete. Current value is: {}", strValue);
                        CLOB empty = CLOB.getEmptyCLOB();
                        insertStatement.setCLOB(++columnIndex, empty);
                    }
                } else {
                    // A null value binds SQL NULL, which differs from the empty CLOB bound for
                    // short or failed values.
                    insertStatement.setNull(++columnIndex, Types.CLOB);
                }
                break;

            // Handled the same way as the CLOB case, using a temporary BLOB.
            case 113: // BLOB
                AppConfig.currentLobColumnNo = columnIndex + 1;
                if (strValue != null) {
                    if (strValue.length() >= 40) { // shorter values are incomplete LOB locators
                        lobScanner.openBlobTemp();
                        lobScanner.writeAll(strValue);
                        blobLocator = lobScanner.getBlob();
                        if (blobLocator != null) {
                            insertStatement.setBLOB(++columnIndex, blobLocator);
                            final LobRecord entry = new LobRecord();
                            entry.isBlob = true;
                            entry.blob = blobLocator;
                            lobEntries.add(entry);
                        } else {
                            BLOB empty = BLOB.getEmptyBLOB();
                            insertStatement.setBLOB(++columnIndex, empty);
                        }
                    } else {
                        LOG.error("LOB locator is not complete. Current value is: {}", strValue);
                        BLOB empty = BLOB.getEmptyBLOB();
                        insertStatement.setBLOB(++columnIndex, empty);
                    }
                } else {
                    insertStatement.setNull(++columnIndex, Types.BLOB);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only acts when the table has a LOB column.
     */
    public void beginLobs() {
        if (lobScanner != null) {
            lobScanner.openBlobTemp();
        }
    }

    /**
     * Only acts when the table has a LOB column.
     */
    public void endLobs() {
        if (lobScanner != null) {
            lobScanner.openClobTemp();
        }
    }

    /**
     * Sends the rows added since the last flush and commits. Call it after the last addRow: close
     * executes nothing, so rows added to the batch but not executed are not sent.
     */
    public void executeBatch() throws SQLException {
        int[] result = insertStatement.executeBatch();
        connection.commit();
        if (lobEntries != null) {
            freeLobs();
        }
        rowsWritten += result.length;
        result = null;
    }

    /**
     * Closes the statement and then the connection in separate try blocks, so a failure on one
     * does not skip the other. The extractor's prepareLobIndex and prepareScanQuery run after the
     * connection is closed, and the global verboseMode is switched off.
     */
    public void close() {
        try {
            if (insertStatement != null) {
                insertStatement.close();
            }
        } catch (Exception e) {
            LOG.error("Exception to close connection to target DB.");
            LOG.error("{}", e.getMessage());
        }

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            LOG.error("Exception to close connection to target DB.");
            LOG.error("{}", e.getMessage());
        }
        if (lobScanner != null) {
            lobScanner.prepareLobIndex();
            lobScanner.prepareScanQuery();
        }
        if (AppConfig.verboseMode) {
            AppConfig.verboseMode = false;
        }
    }

    public void enableLobOnlyMode() {
        this.lobOnlyMode = true;
    }

    /**
     * In LOB-only mode with an extractor, the extractor's row count is returned instead of the
     * batch total.
     */
    public long getRowsWritten() {
        if (lobOnlyMode && lobScanner != null) {
            return lobScanner.getRowCount();
        } else {
            return rowsWritten;
        }
    }

    /**
     * Each locator is freed in its own try, so one failure does not stop the rest; the list is
     * then cleared for the next batch.
     */
    private void freeLobs() {
        int maxCount = lobEntries.size();
        Object lobObj = null;
        for (int i = 0; i < maxCount; ++i) {
            try {
                final LobRecord entry = (LobRecord) lobEntries.get(i);
                if (entry.isBlob) {
                    entry.blob.freeTemporary();
                } else {
                    entry.clob.freeTemporary();
                }
            } catch (Exception e) {/* ignore */ }
        }
        lobEntries.clear();
    }

    /**
     * Exceptions from the extractor are logged and not rethrown; without LOB columns nothing
     * happens.
     */
    public void setLobData(long segId, String lobLocator) {
        try {
            if (lobScanner != null) {
                lobScanner.exportLobsForSegment(segId, lobLocator);
            }
        } catch (Exception e) {
            LOG.error("Exception in Lob only mode when data bridge: {}", e.getMessage());
        }
    }
}
