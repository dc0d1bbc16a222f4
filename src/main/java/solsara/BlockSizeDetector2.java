package solsara;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.HashMap;

/**
 * Finds the block size and start offset of datafiles by their file header: the first block whose
 * type byte is 0x0B and whose own RDBA names block 1, followed one block later by a block whose
 * RDBA names block 2. Files with no such header get the defaults 8192 and 0.
 */
final class BlockSizeDetector2 {
    private static final int[] SIZE_CANDIDATES = {2048, 4096, 8192, 16384, 32768};
    private static final int SEARCH_LIMIT = 1024 * 1024;
    private static ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

    private BlockSizeDetector2() {
    }

    static void setByteOrder(ByteOrder order) {
        byteOrder = order;
    }

    static HashMap<String, Integer> detectBlockSizes(String[] paths) {
        return detected(paths, 0, 8192);
    }

    static HashMap<String, Integer> detectOffsets(String[] paths) {
        return detected(paths, 1, 0);
    }

    /** Field i of each path's {block size, offset}, or the default when no header is found. */
    private static HashMap<String, Integer> detected(String[] paths, int i, int dflt) {
        HashMap<String, Integer> values = new HashMap<>();
        for (String path : paths) {
            int[] found = detect(path);
            values.put(path, found == null ? dflt : found[i]);
        }
        return values;
    }

    /** Relative file numbers in the order the paths were given, starting at 1. */
    static HashMap<String, Integer> guessRfileMap(String[] paths) {
        HashMap<String, Integer> rfiles = new HashMap<>();
        for (int i = 0; i < paths.length; ++i) {
            rfiles.put(paths[i], i + 1);
        }
        return rfiles;
    }

    /** The tablespace of each file by its relative file number: 1→0, 2→1, 3→2, 4→4, n≥5→n+1. */
    static HashMap<String, Long> guessTablespaceMap(HashMap<String, Integer> rfileMap) {
        HashMap<String, Long> tablespaces = new HashMap<>();
        for (java.util.Map.Entry<String, Integer> entry : rfileMap.entrySet()) {
            int rfile = entry.getValue();
            tablespaces.put(entry.getKey(), rfile <= 3 ? rfile - 1L : rfile == 4 ? 4L : rfile + 1L);
        }
        return tablespaces;
    }

    static boolean isValidHeader(String path) {
        return detect(path) != null;
    }

    /** {block size, offset} of the file, or null when no file header is found. */
    private static int[] detect(String path) {
        try {
            FileChannel file = BlockIo.openChannel(path);
            int length = (int) Math.min(file.size(), SEARCH_LIMIT + 2L * SIZE_CANDIDATES[SIZE_CANDIDATES.length - 1]);
            ByteBuffer buffer = ByteBuffer.allocate(length).order(byteOrder);
            BlockIo.readFully(file, buffer);
            byte[] data = buffer.array();
            for (int pos = 512; pos + 8 <= Math.min(length, SEARCH_LIMIT); pos += 512) {
                if ((data[pos] & 0xFF) != 0x0B || blockOf(buffer, pos) != 1L) {
                    continue;
                }
                for (int size : SIZE_CANDIDATES) {
                    if (pos >= size && pos + size + 8 <= length && blockOf(buffer, pos + size) == 2L) {
                        return new int[]{size, pos - size};
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static long blockOf(ByteBuffer buffer, int blockStart) {
        return buffer.getInt(blockStart + 4) & 0x3FFFFFL;
    }
}
