package solsara;

/**
 * Row counts of the running evidence session or bridge writer, with the last total as the
 * fallback when none is running.
 */
final class ContextTimer {
    private ContextTimer() {
    }

    static long elapsed(SessionContext session) {
        return session.getRowCount();
    }

    static long elapsedOr(SessionContext session, long fallback) {
        return session != null ? session.getRowCount() : fallback;
    }

    static long elapsedOr(OracleTableWriter writer, long fallback) {
        return writer != null ? writer.getRowsWritten() : fallback;
    }
}
