package solsara;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;

/**
 * A read-only source over a path: an image file, a Linux device such as /dev/sdb, or a Windows
 * device path (\\.\PhysicalDrive0, \\.\C:, \\?\Volume{..}). Windows devices only take reads of
 * whole sectors, so reads there are widened to sector bounds and the wanted slice copied out.
 */
public class DataSource2 implements DataSource {
    private static final int SECTOR_SIZE = 512;

    private final String id;
    private final String displayName;
    private final Map<String, String> properties;
    private final RandomAccessFile file;
    private final FileChannel channel;
    private final boolean sectorAligned;

    public DataSource2(String id, String displayName, Map<String, String> properties) throws IOException {
        this.id = id;
        this.displayName = displayName;
        this.properties = Map.copyOf(properties);
        this.file = new RandomAccessFile(id, "r");
        this.channel = file.getChannel();
        this.sectorAligned = id.startsWith("\\\\.\\") || id.startsWith("\\\\?\\");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public long getSize() throws IOException {
        return channel.size();
    }

    @Override
    public int read(long readPosition, ByteBuffer buffer) throws IOException {
        if (!sectorAligned) {
            return channel.read(buffer, readPosition);
        }
        long start = readPosition - readPosition % SECTOR_SIZE;
        long end = readPosition + buffer.remaining();
        long alignedEnd = (end + SECTOR_SIZE - 1) / SECTOR_SIZE * SECTOR_SIZE;
        ByteBuffer span = ByteBuffer.allocate((int) (alignedEnd - start));
        int read = channel.read(span, start);
        int skip = (int) (readPosition - start);
        if (read <= skip) {
            return -1;
        }
        span.flip();
        span.position(skip);
        span.limit(Math.min(read, skip + buffer.remaining()));
        int count = span.remaining();
        buffer.put(span);
        return count;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
