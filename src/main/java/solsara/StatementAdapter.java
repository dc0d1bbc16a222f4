package solsara;

import java.sql.SQLException;

/**
 * Maps OutputSink calls onto OracleTableWriter: writeLine sets one column value, flush adds the
 * row and reset executes the batch. Each SQLException is rethrown as an unchecked
 * DbException2.
 */
public class StatementAdapter implements OutputSink {
    private final OracleTableWriter delegate;

    public StatementAdapter(OracleTableWriter delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getCount() {
        return delegate.prepareRestrictedColumns();
    }

    @Override
    public void writeLine(String value) {
        try {
            delegate.insertValue(value);
        } catch (SQLException ex) {
            throw new DbException2("Failed to set column value", ex);
        }
    }

    @Override
    public void flush() {
        try {
            delegate.addRow();
        } catch (SQLException ex) {
            throw new DbException2("Failed to add line", ex);
        }
    }

    @Override
    public void reset() {
        try {
            delegate.executeBatch();
        } catch (SQLException ex) {
            throw new DbException2("Failed to send all", ex);
        }
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public long getRowCount() {
        return delegate.getRowsWritten();
    }

    public OracleTableWriter getDelegate() {
        return delegate;
    }
}
