package solsara;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Settings applied to a connection before dump SQL runs on it. The connection stays writable:
 * the cache loads tables through the same connection, and read-only is enforced by the executor.
 */
public final class ConnectionSetup {

    private ConnectionSetup() {
    }

    public static void configure(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // LIKE compares case-sensitively, as Oracle does.
            statement.execute("PRAGMA case_sensitive_like = ON");
        }
    }
}
