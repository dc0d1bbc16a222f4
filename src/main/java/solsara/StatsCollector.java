package solsara;

import java.nio.channels.FileChannel;
import java.util.ArrayList;

/** Per-table statistics of an unload session, kept for the engine that owns it. */
final class StatsCollector {
    private final DbRecoverer context;
    private long blocksSeen;

    StatsCollector(DbRecoverer context) {
        this.context = context;
    }

    /** One line per column, "name type", under the table's label. */
    String collectStats(String user, String table, ArrayList columnNames, ArrayList columnTypes) {
        StringBuilder sb = new StringBuilder(collectStatsLabel(user, table, columnNames, columnTypes)).append('\n');
        for (int i = 0; i < columnNames.size(); ++i) {
            sb.append(columnNames.get(i)).append(' ').append(i < columnTypes.size() ? columnTypes.get(i) : "").append('\n');
        }
        return sb.toString();
    }

    String collectStatsLabel(String user, String table, ArrayList columnNames, ArrayList columnTypes) {
        return user + "." + table + " (" + columnNames.size() + " columns, " + context.exportedRows + " rows)";
    }

    /** Appends "label (file n): seen/total blocks" and returns the blocks seen so far. */
    long collectBlockStats(long headerRfile, int seenCount, int totalCount, FileChannel channel, StringBuilder sb, String blockLabel) {
        blocksSeen += seenCount;
        sb.append(blockLabel).append(" (file ").append(headerRfile).append("): ").append(seenCount).append('/').append(totalCount)
                .append(" blocks\n");
        return blocksSeen;
    }

    /** Clears the per-table counters at the end of every unloaded range. */
    void resetTableState() {
        blocksSeen = 0L;
    }
}
