/*
 * Callbacks through which a rebuild reports progress per file number: file start, ready block and
 * row ranges, finished unload tables, counter updates and failures.
 */
package solsara;

public interface RebuildListener {

    void onFileStarted(int fileNumber);

    void onRangeReady(int fileNumber, long startBlock, long endBlock, long firstRow, long lastRow);

    void onTableReady(int fileNumber, UnloadTableBuilder table);

    void onCountUpdate(int fileNumber, int currentCount, int totalLeaves);

    void onCounterUpdate(int fileNumber, int total, int current, long value);

    void onFailure(int fileNumber, String message, Exception exception);

}
