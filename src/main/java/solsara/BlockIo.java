package solsara;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Block reads from datafiles. Callers do not close the channels they are given, so one read-only
 * channel per path is kept open and reused.
 */
public final class BlockIo {

    private static final Map<String, FileChannel> channels = new ConcurrentHashMap<>();

    private BlockIo() {
    }

    /** The cached channel for path, positioned at position. */
    public static FileChannel openChannel(String path, long position) throws IOException {
        FileChannel channel = channels.get(path);
        if (channel == null || !channel.isOpen()) {
            channel = new RandomAccessFile(path, "r").getChannel();
            channels.put(path, channel);
        }
        channel.position(position);
        return channel;
    }

    /** Reads until the buffer is full or the file ends; returns the bytes read. */
    public static int readFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        int total = 0;
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /** One block into the buffer: the same loop as readFully. */
    public static int readBlock(FileChannel channel, ByteBuffer buffer) throws IOException {
        return readFully(channel, buffer);
    }
}
