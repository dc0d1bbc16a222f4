package solsara;

import java.io.IOException;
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

    /** Appends "label: seen/total blocks of size bytes" and returns the blocks seen so far. */
    long collectBlockStats(long headerRfile, int seenCount, int totalCount, FileChannel channel, StringBuilder sb, String blockLabel) {
        blocksSeen += seenCount;
        long size = -1L;
        try {
            size = channel == null ? -1L : channel.size();
        } catch (IOException e) {
            // the size stays unknown
        }
        sb.append(blockLabel).append(" (file ").append(headerRfile).append("): ").append(seenCount).append('/').append(totalCount)
                .append(" blocks of ").append(size).append(" bytes\n");
        return blocksSeen;
    }

    /** Clears the per-table counters at the end of every unloaded range. */
    void resetTableState() {
        blocksSeen = 0L;
    }
}
