package solsara;

/**
 * Callbacks for analysis progress, each result batch, completion and errors.
 */
public interface AnalysisListener {

    void onFinished(ScanResult2 result);

    void onBatch(int index, ScanResult2.ScanBatch batch);

    void onObjectStarted(int totalDataObjects, long current, String objectDesc);

    void onExtentProgress(int totalDataObjects, long completed, int extentStart);

    void onBlocksCounted(int totalDataObjects, int totalBlocks, int blocksInTopDir);

    void onTablesFound(int totalDataObjects, long tablesFound, int currentDirIndex, int extentIndex);

    void onExtentInfo(int extentDepth, int extentLength);

    void onError(String phase, Exception error);
}
