/*
 * Stores binary column data as files in one directory, which the constructor creates if it is
 * missing. Each file is named from the owner, sequence number and column name, and only that file
 * name is returned.
 */
package solsara;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class BlobFileStore implements BlobWriter {

    private final Path directory;

    public BlobFileStore(Path directory) throws IOException {
        this.directory = directory;
        Files.createDirectories(directory);
    }

    @Override
    public String writeBlob(String owner, int rbaSequence, String columnName, byte[] data) throws IOException {
        // For example, owner "a b", sequence 7 and column "X/Y" give "a_b_7_X_Y.blob". Writing the
        // same three values again replaces the earlier file.
        String filename = sanitize(owner) + '_' + rbaSequence + '_' + sanitize(columnName) + ".blob";
        Files.write(directory.resolve(filename), data);
        return filename;
    }

    @Override
    public String writeBlob(String owner, int rbaSequence, String columnName) throws IOException {
        return writeBlob(owner, rbaSequence, columnName, new byte[0]);
    }

    private static String sanitize(String value) {
        if (value == null || value.isEmpty()) {
            // Null and empty both become "_", so no part of the name is ever blank.
            return "_";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean safe = (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.';
            // Other characters become '_', so distinct inputs can collide, e.g. "a b" and "a/b".
            sb.append(safe ? c : '_');
        }
        return sb.toString();
    }
}
