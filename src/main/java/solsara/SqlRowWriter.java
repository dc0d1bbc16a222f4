/*
 * Adapts a SessionContext to OutputSink: writeLine adds one column value, flush ends the current
 * row, and reset commits. Each SQLException is rethrown unchecked as CodedException2 with the
 * original as its cause, while the counts and close pass straight through.
 */
package solsara;

import java.sql.SQLException;

public class SqlRowWriter implements OutputSink {

    private final SessionContext writer;

    public SqlRowWriter(SessionContext writer) {
        this.writer = writer;
    }

    @Override
    public int getCount() {
        // This is the writer's line count, kept apart from the row total that getRowCount returns.
        return writer.getLineCount();
    }

    @Override
    public void writeLine(String line) {
        try {
            writer.addColumn(line);
        } catch (SQLException e) {
            throw new CodedException2("Failed to set column value", e);
        }
    }

    @Override
    public void flush() {
        try {
            writer.endRow();
        } catch (SQLException e) {
            throw new CodedException2("Failed to add line", e);
        }
    }

    @Override
    public void reset() {
        try {
            writer.commit();
        } catch (SQLException e) {
            throw new CodedException2("Failed to send all", e);
        }
    }

    @Override
    public void close() {
        writer.close();
    }

    @Override
    public long getRowCount() {
        return writer.getRowCount();
    }

    public SessionContext getWriter() {
        return writer;
    }
}
