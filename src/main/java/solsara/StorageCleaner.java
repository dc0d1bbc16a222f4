package solsara;

/**
 * Releases what block reading holds between jobs: the open datafile channels.
 */
final class StorageCleaner {
    private StorageCleaner() {
    }

    static void clearSampler() {
        BlockIo.closeAll();
    }
}
