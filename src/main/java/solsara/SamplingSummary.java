/*
 * Holds a fixed snapshot of block-sampling counters, filled in step by step through the nested
 * Builder and frozen by build(). build() copies the two row maps into unmodifiable
 * insertion-ordered maps, so later Builder calls never change a built summary. The unavailable and
 * sampling factories make placeholder summaries under the BOOTSTRAP_SAMPLE source name. Status
 * text, usability and the sampled percentage are all computed from the flags and counters each
 * time they are read.
 */
package solsara;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class SamplingSummary {
    static final String BOOTSTRAP_SAMPLE = "bootstrap-sample";

    final String sourceName;
    final boolean available;
    final boolean running;
    final boolean partial;
    final String unavailableReason;
    final long dbid;
    final long elapsedMs;
    final long totalFiles;
    final long filesSampled;
    final long blockSamples;
    /**
     * Despite the name, this sums the byte totals passed to addBlock, while blockSamples counts
     * the calls.
     */
    final long totalBlocks;
    final long blocksScanned;
    final long matchedBlocks;
    final long oracleBlocks;
    final long tableDataBlocks;
    final long indexBlocks;
    final long otherBlocks;
    final long lobBlocks;
    final long rowSlots;
    /**
     * Maps a header row count to how many table-data blocks reported that count.
     */
    final Map<Long, Long> blockRowCounts;
    /**
     * Maps a header row count to the sum of slot counts for blocks with that count.
     */
    final Map<Long, Long> blockRowBytes;

    private SamplingSummary(Builder builder) {
        this.sourceName = builder.sourceName;
        this.available = builder.available;
        this.running = builder.running;
        this.partial = builder.partial;
        this.unavailableReason = builder.unavailableReason;
        this.dbid = builder.dbid;
        this.elapsedMs = builder.elapsedMs;
        this.totalFiles = builder.totalFiles;
        this.filesSampled = builder.filesSampled;
        this.blockSamples = builder.blockSamples;
        this.totalBlocks = builder.totalBlocks;
        this.blocksScanned = builder.blocksScanned;
        this.matchedBlocks = builder.matchedBlocks;
        this.oracleBlocks = builder.oracleBlocks;
        this.tableDataBlocks = builder.tableDataBlocks;
        this.indexBlocks = builder.indexBlocks;
        this.otherBlocks = builder.otherBlocks;
        this.lobBlocks = builder.lobBlocks;
        this.rowSlots = builder.rowSlots;
        // Copying before wrapping detaches the summary from the Builder's live maps.
        this.blockRowCounts = Collections.unmodifiableMap(new LinkedHashMap<>(builder.blockRowCounts));
        this.blockRowBytes = Collections.unmodifiableMap(new LinkedHashMap<>(builder.blockRowBytes));
    }

    /**
     * dbid is fixed at 0 and running stays false, so the status reads "Not available".
     */
    static SamplingSummary unavailable(String reason) {
        Builder b = builder(BOOTSTRAP_SAMPLE, 0);
        b.available = false;
        b.unavailableReason = reason;
        return b.build();
    }

    /**
     * running is set as well as available=false; getStatus checks running first, so this summary
     * reports "Running", while describe returns the fixed reason.
     */
    static SamplingSummary sampling(long dbid) {
        Builder b = builder(BOOTSTRAP_SAMPLE, dbid);
        b.available = false;
        b.running = true;
        b.unavailableReason = "Physical sampling is active internally and must be finalized before customer reporting.";
        return b.build();
    }

    static Builder builder(String sourceName, long dbid) {
        return new Builder(sourceName, dbid);
    }

    /**
     * Needs at least one scanned block and one addRowSlots call, so scanned blocks with no
     * table-data blocks are not usable.
     */
    boolean isUsable() {
        return available && blocksScanned > 0 && tableDataBlocks > 0;
    }

    /**
     * Counts distinct header row counts, not blocks: addRowSlots(3,…) twice and (5,…) once give 2.
     */
    int countBlockRows() {
        return blockRowCounts.size();
    }

    /**
     * For example, 25 matched of 200 scanned gives 12.5; with no blocks scanned it returns 0
     * instead of NaN or infinity.
     */
    double getSampledPercent() {
        if (blocksScanned <= 0) return 0;
        return (matchedBlocks * 100.0) / blocksScanned;
    }

    /**
     * Precedence is running, then unavailable, then partial, so a running summary never reports
     * "Not available".
     */
    String getStatus() {
        if (running) return "Running";
        if (!available) return "Not available";
        return partial ? "Partial" : "Complete";
    }

    String describe() {
        if (!available) {
            // A null or blank reason falls back to the default sentence.
            return unavailableReason != null && !unavailableReason.isBlank()
                    ? unavailableReason
                    : "Physical sampling was not available for this run.";
        }

        return String.format(Locale.ROOT,
                "%s: %s/%s files sampled, %s blocks sampled, %s Oracle blocks, %s table data blocks, %s row slots observed.",
                getStatus(), formatCount(filesSampled), formatCount(totalFiles),
                formatCount(blocksScanned), formatCount(oracleBlocks),
                formatCount(tableDataBlocks), formatCount(rowSlots));
    }

    private static String formatCount(long count) {
        // Locale.ROOT fixes the grouping separator as a comma, e.g. 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", count);
    }

    static final class Builder {
        private final String sourceName;
        private final long dbid;
        /**
         * Counts as available unless markUnavailable is called; every counter starts at zero.
         */
        private boolean available = true;
        private boolean running;
        private boolean partial;
        private String unavailableReason;
        private long elapsedMs;
        private long totalFiles;
        private long filesSampled;
        private long blockSamples;
        private long totalBlocks;
        private long blocksScanned;
        private long matchedBlocks;
        private long oracleBlocks;
        private long tableDataBlocks;
        private long indexBlocks;
        private long otherBlocks;
        private long lobBlocks;
        private long rowSlots;
        private final Map<Long, Long> blockRowCounts = new LinkedHashMap<>();
        private final Map<Long, Long> blockRowBytes = new LinkedHashMap<>();

        private Builder(String sourceName, long dbid) {
            this.sourceName = sourceName;
            this.dbid = dbid;
        }

        void setTotalFiles(long totalFiles) {
            // Negative totals are clamped to 0.
            this.totalFiles = Math.max(0, totalFiles);
        }

        /**
         * Each call adds one sample and the non-negative byte total, e.g. addBlock(8192) then
         * addBlock(-1) gives blockSamples 2 and totalBlocks 8192.
         */
        void addBlock(long totalBytes) {
            blockSamples++;
            totalBlocks += Math.max(0, totalBytes);
        }

        void addFileSampled() {
            filesSampled++;
        }

        void addMatchedBlock() {
            matchedBlocks++;
        }

        void addBlockScanned() {
            blocksScanned++;
        }

        void addOracleBlock() {
            oracleBlocks++;
        }

        void addLobBlock() {
            lobBlocks++;
        }

        void addIndexBlock() {
            indexBlocks++;
        }

        void addOtherBlock() {
            otherBlocks++;
        }

        /**
         * Each call counts one table-data block. Negative slot counts add 0, and a headerRows of 0
         * or less adds to rowSlots but skips both maps. Example: (4,10) then (4,6) gives rowSlots
         * 16, blockRowCounts {4=2} and blockRowBytes {4=16}.
         */
        void addRowSlots(long headerRows, long slotCount) {
            tableDataBlocks++;
            rowSlots += Math.max(0, slotCount);
            if (headerRows > 0) {
                blockRowCounts.merge(headerRows, 1L, Long::sum);
                blockRowBytes.merge(headerRows, Math.max(0, slotCount), Long::sum);
            }
        }

        void markPartial() {
            partial = true;
        }

        void setElapsedMs(long elapsedMs) {
            this.elapsedMs = Math.max(0, elapsedMs);
        }

        /**
         * Leaves running unchanged, so a summary built after markUnavailable still shows "Running"
         * if running was set.
         */
        void markUnavailable(String reason) {
            available = false;
            unavailableReason = reason;
        }

        /**
         * Lets a caller check progress before build is called.
         */
        long getBlocksScanned() {
            return blocksScanned;
        }

        /**
         * Can be called more than once; each call snapshots the Builder's state at that moment.
         */
        SamplingSummary build() {
            return new SamplingSummary(this);
        }
    }
}
