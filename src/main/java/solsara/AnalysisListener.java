/*
 * Callback interface for scan progress: it receives the start, the start and errors of each
 * segment, progress counts, each finished batch, the completed ScanResult2, and fatal errors
 * tagged with a phase name.
 */
package solsara;

public interface AnalysisListener {

    void onComplete(ScanResult2 result);

    void onBatchDone(int index, ScanResult2.ScanBatch batch);

    void onSegmentError(int totalDataObjects, long current, String objectDesc);

    void onSegmentStart(int totalDataObjects, long completed, int extentStart);

    void onProgress(int totalDataObjects, int totalBlocks, int blocksInTopDir);

    void onPageProgress(int totalDataObjects, long tablesFound, int currentDirIndex, int extentIndex);

    void onStart(int extentDepth, int extentLength);

    void onFatalError(String phase, Exception error);
}
