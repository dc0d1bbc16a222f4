package solsara;

import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoredRecord {

    private static final Logger logger = LoggerFactory.getLogger(StoredRecord.class);

    public long id;

    public int version;

    public long offset;

    public long size;

    public String label;

    public long created;

    /**
     * Creates a StoredRecord from a database ResultSet row.
     * Extracts all fields from the current row.
     *
     * @param rs ResultSet containing database query results with all required columns
     */
    public StoredRecord(ResultSet rs) {
        // Columns are read by position 1 to 6, so the query must select them in exactly this
        // order.
        try {
            this.id = rs.getLong(1);
            this.version = rs.getInt(2);
            this.offset = rs.getLong(3);
            this.size = rs.getLong(4);
            this.label = rs.getString(5);
            this.created = rs.getLong(6);
        } catch (Exception e) {
            // The error is logged, not rethrown. Fields read before the failure keep their values
            // and the rest stay 0 or null.
            logger.error("Unexpected error", e);
        }
    }
}
