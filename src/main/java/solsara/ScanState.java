package solsara;

/**
 * Per-table state of an extent-mode unload: the extents and blocks visited so far. TableUnloader
 * resets it before each table.
 */
class ScanState {
    long extentsVisited = 0L;
    long blocksVisited = 0L;

    void resetState() {
        this.extentsVisited = 0L;
        this.blocksVisited = 0L;
    }
}
