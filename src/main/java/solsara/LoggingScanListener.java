/*
 * Reports an extent scan through the application log: starting totals, one mark per segment
 * outcome ('.' after a finished batch, 'x' after a segment error), and a summary read from
 * ScanResult2 at the end. progressCount is shared by both mark methods and onComplete and counts
 * marks since the last break; onPageProgress ignores its input.
 */
package solsara;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging implementation of AnalysisListener
 *
 * <pre>
 * Provides simple console logging for scan progress.
 * </pre>
 */
public class LoggingScanListener implements AnalysisListener {

    private static final Logger log = LoggerFactory.getLogger(LoggingScanListener.class);

    // Progress display tracking
    private int progressCount = 0;
    /**
     * Starts at −1, and −1 / 10 is 0 in integer division, so percents 0–9 never replace it; the
     * first stored value is at least 10.
     */
    private int lastPercent = -1;

    @Override
    public void onStart(int totalSegments, int totalExtents) {
        log.info("SOLSARA: Starting extent scan...");
        log.info("  Total segments: {}", totalSegments);
        log.info("  Total extents: {}", totalExtents);
        log.info("");;
    }

    @Override
    public void onSegmentStart(int segmentIndex, long blockCount, int extentCount) {
        // Print the progress label before the first segment
        if (segmentIndex == 0) {
            log.info("Scanning: ");
        }
    }

    @Override
    public void onPageProgress(int segmentIndex, long blockNo, int triage, int page) {
    }

    @Override
    public void onBatchDone(int segmentIndex, ScanResult2.ScanBatch batch) {
        // Success: show period
        log.info("{}", '.');
        // Shared with onSegmentError, so dots and x marks count toward the same 60.
        progressCount++;

        // New line every 60 segments
        if (progressCount >= 60) {
            // After 60 marks the count restarts, and an empty message and a blank-padded message
            // are logged.
            progressCount = 0;
            log.info("");
            log.info("          ");
        }
    }

    @Override
    public void onSegmentError(int segmentIndex, long blockNo, String tablePath) {
        // Failure: show 'x'
        log.info("{}", 'x');
        progressCount++;

        // New line every 60 segments
        if (progressCount >= 60) {
            progressCount = 0;
            log.info("");
            log.info("          ");
        }
    }

    @Override
    public void onProgress(int segmentIndex, int totalSegments, int percent) {
        // Remember the percentage each time a new 10% step is reached
        if (percent / 10 > lastPercent / 10) {
            lastPercent = percent;
        }
    }

    @Override
    public void onComplete(ScanResult2 result) {
        // An extra empty message closes a partly filled row of marks.
        if (progressCount > 0) {
            log.info("");
        }
        log.info("");
        log.info("=== Extent Scan Complete ===");
        log.info("  Segments: {} (success: {}, failed: {}, skipped: {})",
                 result.getTotalSegments(),
                 result.getSuccessCount(),
                 result.getFailedCount(),
                 result.getSkippedCount());
        log.info("  Blocks scanned: {}", result.getTotalBlocks());
        log.info("  Rows scanned: {}", result.getTotalRows());
        log.info("  Time: {} ms", result.getElapsedMs());
        log.info("  Speed: {} blocks/sec", String.format("%.2f", result.getBlocksPerSecond()));
    }

    @Override
    public void onFatalError(String message, Exception readEx) {
        log.error("\nSOLSARA: Fatal error during extent scan:");
        log.error("  {}", message);
        // The stack trace is logged only when an exception is given.
        if (readEx != null) {
            log.error("Unexpected error", readEx);
        }
    }
}
