package solsara;

import java.io.IOException;

/**
 * Writes one LOB value under a name built from its owner, redo sequence and column, and returns
 * the name written.
 */
public interface BlobWriter {
    String writeBlob(String owner, int rbaSequence, String columnName, byte[] data) throws IOException;

    String writeBlob(String owner, int rbaSequence, String columnName) throws IOException;
}
