package solsara;

import java.util.ArrayList;
import java.util.List;

/** Scan result summary. */
public class ScanResult {

    /** Total datafile count. */
    public int fileCount;

    /** Total block count. */
    public long totalBlocks;

    /** Segment header blocks. */
    public long segmentHeaders;

    /** Data blocks (with extent info). */
    public long dataBlocks;

    /** LOB blocks. */
    public long lobBlocks;

    /** Index blocks. */
    public long indexBlocks;

    /** Scan elapsed time in milliseconds. */
    public long elapsedMs;

    /** Whether scan succeeded. */
    public boolean success;

    /** Error message if failed. */
    public String errorMessage;

    /** Per-file scan details. */
    public List<FileScanResult> files = new ArrayList<>();

    /** Per-file scan detail. */
    public static class FileScanResult {
        /** File path. */
        public String filePath;

        /** Tablespace number. */
        public long tablespaceNo;

        /** File number. */
        public long fileNo;

        /** Total blocks. */
        public long totalBlocks;

        /** Segment header blocks. */
        public long segmentHeaders;

        /** Data blocks. */
        public long dataBlocks;

        /** LOB blocks. */
        public long lobBlocks;

        /** Elapsed time. */
        public long elapsedMs;
    }

    /** Blocks per second. */
    public double blocksPerSecond() {
        // Returns 0 for zero or negative elapsed time instead of dividing by zero.
        if (elapsedMs <= 0) return 0;
        // For example, 1,000,000 blocks in 2,000 ms gives 500,000 blocks/sec.
        return (double) totalBlocks * 1000.0 / (double) elapsedMs;
    }

    /** MB per second. */
    public double mbPerSecond(int blockSize) {
        if (elapsedMs <= 0) return 0;
        // For example, 131,072 blocks of 8,192 bytes is 1,024 MB. Over 4,000 ms that is 256
        // MB/sec.
        double totalMB = totalBlocks * blockSize / (1024.0 * 1024.0);
        return totalMB * 1000.0 / (double) elapsedMs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Scan Result ===\n");
        sb.append("Files scanned: ").append(fileCount).append("\n");
        sb.append("Total blocks: ").append(totalBlocks).append("\n");
        sb.append("Segment headers: ").append(segmentHeaders).append("\n");
        sb.append("Data blocks: ").append(dataBlocks).append("\n");
        sb.append("LOB blocks: ").append(lobBlocks).append("\n");
        sb.append("Index blocks: ").append(indexBlocks).append("\n");
        sb.append("Elapsed time: ").append(elapsedMs).append(" ms\n");
        sb.append("Speed: ").append(String.format("%.2f", blocksPerSecond()))
          .append(" blocks/sec\n");
        sb.append("Success: ").append(success).append("\n");
        if (errorMessage != null) {
            sb.append("Error: ").append(errorMessage).append("\n");
        }
        return sb.toString();
    }
}
