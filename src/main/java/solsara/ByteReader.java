package solsara;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 封装对 DataSource 的原始字节读取，屏蔽缓冲区细节。
 */
final class ByteReader {
    private final DataSource source;

    ByteReader(DataSource source) {
        this.source = source;
    }

    /**
     * The result is shorter than length if the source ends early. Length of zero or less returns
     * an empty array without reading.
     */
    byte[] readBytes(long offset, int length) throws IOException {
        if (length <= 0) {
            return new byte[0];
        }
        byte[] buffer = new byte[length];
        int actual = readInto(offset, buffer, 0, length);
        if (actual == length) {
            return buffer;
        }
        byte[] truncated = new byte[Math.max(0, actual)];
        System.arraycopy(buffer, 0, truncated, 0, truncated.length);
        return truncated;
    }

    /**
     * Repeats reads until length is filled or a read returns 0 or less. Returns the count copied,
     * which may be short.
     */
    int readInto(long offset, byte[] destination, int dstOffset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            ByteBuffer tmp = ByteBuffer.allocate(length - total);
            int read = source.read(offset + total, tmp);
            if (read <= 0) {
                break;
            }
            tmp.flip();
            tmp.get(destination, dstOffset + total, read);
            total += read;
        }
        return total;
    }
}
