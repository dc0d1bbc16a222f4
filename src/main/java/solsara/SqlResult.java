package solsara;

import java.util.Collections;
import java.util.List;

/**
 * Outcome of one read-only SQL statement over the dump cache: column labels and rows, or an error
 * message. Error results carry empty lists.
 */
public final class SqlResult {
    private final List<String> columns;
    private final List<List<Object>> rows;
    private final long elapsedMs;
    private final boolean truncated;
    private final String errorMessage;

    private SqlResult(List<String> columns, List<List<Object>> rows, long elapsedMs, boolean truncated,
                      String errorMessage) {
        this.columns = columns;
        this.rows = rows;
        this.elapsedMs = elapsedMs;
        this.truncated = truncated;
        this.errorMessage = errorMessage;
    }

    /**
     * Rows hold the driver's objects, or byte[] for binary columns.
     */
    public static SqlResult success(List<String> columns, List<List<Object>> rows, long elapsedMs,
                                    boolean truncated) {
        return new SqlResult(columns, rows, elapsedMs, truncated, null);
    }

    public static SqlResult failure(String message) {
        return new SqlResult(Collections.emptyList(), Collections.emptyList(), 0L, false,
                message == null ? "Unknown error" : message);
    }

    /** Same as {@link #failure(String)}. */
    public static SqlResult error(String message) {
        return failure(message);
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<List<Object>> getRows() {
        return rows;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public boolean isError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
