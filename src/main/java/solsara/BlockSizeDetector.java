/*
 * Guesses a data file's block size and byte order from its first two blocks. detect tries each
 * candidate size from the smallest up. It reads blocks 0 and 1 through a SizeProbe over the
 * fallback extents and asks DataFileHeader to parse them, first in little-endian and then in
 * big-endian order. The first success becomes the DataFile; otherwise the result is null.
 */
package solsara;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BlockSizeDetector {

    private static final int[] SIZE_CANDIDATES = {2048, 4096, 8192, 16384, 32768};
    private static final long MIN_DETECT_SIZE = 1024 * 1024L;

    private BlockSizeDetector() {
    }

    /**
     * Case-insensitive, so "USERS01.DBF.bak" matches through the ".dbf." test; null or blank names
     * return false.
     */
    static boolean isDataFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".dbf") ||
                lower.endsWith(".ora") ||
                lower.endsWith(".f") ||
                lower.contains(".dbf.");
    }

    static DataFile detect(DataSource source, String sourcePath, long fileLength,
            List<SizeProbe.Extent> fallbackExtents) throws IOException {
        // Files under 1 MiB, such as one of 1,000,000 bytes, and sources with no extents return
        // null before any read.
        if (fileLength < MIN_DETECT_SIZE || fallbackExtents.isEmpty()) {
            return null;
        }

        SizeProbe sizeProbe = new SizeProbe(source, sourcePath, sourcePath, fileLength, fallbackExtents, false, Map.of());
        for (int candidate : SIZE_CANDIDATES) {
            if (fileLength < candidate * 2L) {
                continue;
            }

            byte[] first = readRange(sizeProbe, 0, candidate);
            byte[] second = readRange(sizeProbe, candidate, candidate);
            // A short read of either block skips this size rather than failing detection.
            if (first == null || second == null) {
                continue;
            }

            for (ByteOrder order : List.of(ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN)) {
                DataFileHeader probe = new DataFileHeader();
                // Block 1 is passed before block 0, and returning on the first parse means smaller
                // sizes and little-endian win when several would match.
                if (probe.parseHeader(second, first, order, candidate)) {
                    return DataFile.fromHeader(probe, candidate, order, candidate, sourcePath);
                }
            }
        }

        return null;
    }

    /**
     * Makes one read call only: any count other than length, partial reads included, yields null.
     */
    private static byte[] readRange(DataSource source, long offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        if (source.read(offset, buffer) != length) {
            return null;
        }
        byte[] data = new byte[length];
        buffer.flip();
        buffer.get(data);
        return data;
    }
}
