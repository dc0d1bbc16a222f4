/*
 * Implements ScanCallback by writing scan milestones to an SLF4J logger: a header at scan start, a
 * speed line per finished file, and a summary with total time and throughput at the end. The
 * file-start and intermediate-progress callbacks do nothing. onScanStart must run before
 * onScanDone, because the total time is measured from the start time it records.
 */
package solsara;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple logger progress callback
 */
public class ScanProgressLogger implements ScanCallback {
    private static final Logger log = LoggerFactory.getLogger(ScanProgressLogger.class);

    /**
     * Wall-clock milliseconds set by onScanStart; it stays 0 until then.
     */
    private long startTime;

    @Override
    public void onScanStart(int totalFiles, long totalBlocks) {
        this.startTime = System.currentTimeMillis();
        log.info("Starting database scan...");
        log.info("Files to scan: {}", totalFiles);
        log.info("Estimated blocks: {}", totalBlocks);
        log.info("");
    }

    @Override
    public void onFileStart(int fileIndex, String fileName, long fileSize, long blockCount, long recordCount) {
        // File start is not logged
    }

    @Override
    public void onProgress(int fileIndex, long blocksProcessed, long totalBlocks, long recordsFound, int progressPercent) {
        // Intermediate progress is not logged
    }

    @Override
    public void onFileDone(int fileIndex, long blocksProcessed, long totalBlocks, long recordsFound, long elapsedMs, long totalElapsedMs) {
        // Speed uses totalElapsedMs, not the per-file elapsedMs: 16384 blocks over 2000 ms gives
        // 8192 blocks/sec, and a zero time reports 0 instead of dividing by zero.
        double speed = (totalElapsedMs > 0) ? (blocksProcessed * 1000.0 / totalElapsedMs) : 0;
        log.info("  Speed: {} blocks/sec, Time: {} ms", String.format("%.0f", speed), totalElapsedMs);
    }

    @Override
    public void onScanDone(ScanResult result) {
        long elapsedTime = System.currentTimeMillis() - startTime;

        log.info("\n========================================");
        log.info("SCAN COMPLETE");
        log.info("========================================");
        log.info("Total time: {} ms ({} seconds)", elapsedTime, String.format("%.1f", elapsedTime / 1000.0));
        log.info("Overall speed: {} blocks/sec", String.format("%.0f", result.blocksPerSecond()));
        // Passes a fixed 8192 to ScanResult.mbPerSecond, whatever block size was actually scanned.
        double throughputMB = result.mbPerSecond(8192);
        log.info("Throughput: {} MB/sec", String.format("%.1f", throughputMB));
        log.info("========================================");
    }

    @Override
    public void onError(String error, Exception e) {
        log.error("\n[ERROR] Scan failed: {}", error);
        // The stack trace is logged only when an exception is supplied.
        if (e != null) {
            log.error("Unexpected error", e);
        }
    }
}
