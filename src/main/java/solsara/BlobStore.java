package solsara;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds BLOB bytes of the rows in the current insert batch, keyed by the zero-based row index
 * across the table and the column name. A reader puts a row's blobs just before handing the row
 * on; the cache clears the store after each executed batch.
 */
public final class BlobStore {
    private final Map<String, byte[]> blobs = new HashMap<>();
    private long blobCount;

    public void put(int rowIndex, String columnName, byte[] data) {
        blobs.put(key(rowIndex, columnName), data);
        blobCount++;
    }

    /** Null when the row has no bytes for the column, which binds as NULL. */
    public byte[] get(int rowIndex, String columnName) {
        return blobs.get(key(rowIndex, columnName));
    }

    /** Number of blobs put since construction; clear does not reset it. */
    public long blobCount() {
        return blobCount;
    }

    public void clear() {
        blobs.clear();
    }

    private static String key(int rowIndex, String columnName) {
        return rowIndex + "\u0000" + columnName;
    }
}
