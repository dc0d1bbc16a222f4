/*
 * Receives events from DatabaseScanner.scan(): onScanStart once, then per file onFileStart,
 * onProgress every 50,000 counted blocks and onFileDone; onError comes before onScanDone when the
 * scan fails.
 */
package solsara;

/** Optional callback for progress reporting. */
public interface ScanCallback {
    void onScanStart(int totalFiles, long totalBlocks);

    void onFileStart(int fileIndex, String fileName, long tablespaceNo, long fileNo, long blockCount);

    void onProgress(int fileIndex, long scannedBlocks, long segmentHeaders, long dataBlocks,
            int percentComplete);

    void onFileDone(int fileIndex, long totalBlocks, long segmentHeaders, long dataBlocks,
            long lobBlocks, long elapsedMs);

    void onScanDone(ScanResult result);

    void onError(String message, Exception e);
}
