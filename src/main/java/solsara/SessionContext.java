package solsara;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging-mode row writer: the rows of one unloaded table go into a SQLite table of the dictionary
 * file instead of a data file. createTable names the table; setSqlitePath opens
 * "&lt;path&gt;.db", creates the table when missing (one TEXT column per template column) and
 * prepares the insert. An existing table is kept and filled by column position. Failures are
 * counted in getErrorCount.
 */
public class SessionContext {

    private static final Logger LOG = LoggerFactory.getLogger(SessionContext.class);

    /** Rows sent to SQLite in one batch. */
    private static final int BATCH_SIZE = 1000;

    private final ColumnTemplate template;
    private final int columnCount;
    private String tableName;
    private Connection connection;
    private PreparedStatement insert;
    private int errorCount;
    private int column;
    private int pendingRows;
    private long rowCount;

    public SessionContext(ColumnTemplate template) {
        this.template = template;
        this.columnCount = template.getColumnCount();
    }

    public void createTable(String name) {
        this.tableName = name;
    }

    /** Opens the SQLite file {@code sqlitePath + ".db"} and readies the table named before. */
    public void setSqlitePath(String sqlitePath) {
        if (tableName == null || columnCount == 0) {
            errorCount++;
            LOG.error("SOLSARA: no table or no columns for the SQLite session");
            return;
        }
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + sqlitePath + ".db");
            connection.setAutoCommit(false);
            String[] names = template.getColumnNames();
            String quotedTable = '"' + tableName.replace("\"", "\"\"") + '"';
            StringBuilder ddl = new StringBuilder("create table if not exists ").append(quotedTable).append(" (");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < columnCount; i++) {
                ddl.append(i == 0 ? "" : ", ").append('"').append(names[i].replace("\"", "")).append("\" text");
                marks.append(i == 0 ? "?" : ",?");
            }
            ddl.append(')');
            try (Statement st = connection.createStatement()) {
                st.execute(ddl.toString());
            }
            insert = connection.prepareStatement("insert into " + quotedTable + " values(" + marks + ")");
        } catch (SQLException e) {
            errorCount++;
            LOG.error("SOLSARA: cannot prepare SQLite table {}: {}", tableName, e.getMessage());
        }
    }

    public int getErrorCount() {
        return errorCount;
    }

    /** The next column of the current row; values past the table's columns are dropped. */
    public void addColumn(String value) throws SQLException {
        if (column < columnCount) {
            insert.setString(column + 1, value);
        }
        column++;
    }

    /** Ends the row: columns not given (trailing NULLs) are bound as NULL. */
    public void endRow() throws SQLException {
        for (int i = column; i < columnCount; i++) {
            insert.setString(i + 1, null);
        }
        column = 0;
        insert.addBatch();
        rowCount++;
        if (++pendingRows >= BATCH_SIZE) {
            commit();
        }
    }

    /** Sends the pending rows and commits them. */
    public void commit() throws SQLException {
        if (insert == null) {
            return;
        }
        insert.executeBatch();
        connection.commit();
        pendingRows = 0;
    }

    public long getRowCount() {
        return rowCount;
    }

    /** Rows added since the last commit. */
    public int getLineCount() {
        return pendingRows;
    }

    public void close() {
        try {
            if (insert != null) {
                insert.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            LOG.error("SOLSARA: closing SQLite session: {}", e.getMessage());
        }
        insert = null;
        connection = null;
    }
}
