package solsara;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block reads from datafiles. Callers do not close the channels they are given, so one read-only
 * channel per path is kept open and reused. Channels carry a position, so each thread has its own
 * set; openFile makes a path the thread's "current file" for positionAt/channelAt/openChannel(long).
 */
public final class BlockIo {
    private static final Logger LOG = LoggerFactory.getLogger(BlockIo.class);
    private static final ThreadLocal<Map<String, FileChannel>> channels = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<String> currentPath = new ThreadLocal<>();
    private static volatile AsmActions asmSession;

    private BlockIo() {
    }

    /** The cached channel for path, positioned at position; an ASM path gets a new channel on its file. */
    public static FileChannel openChannel(String path, long position) throws IOException {
        if (path.startsWith("+")) {
            initAsmAccess();
            FileChannel file = asmSession.openFile(path);
            if (file == null) {
                throw new FileNotFoundException("ASM path " + path + ": no such file on the added ASM disks");
            }
            return file.position(position);
        }
        Map<String, FileChannel> map = channels.get();
        FileChannel channel = map.get(path);
        if (channel == null || !channel.isOpen()) {
            channel = new RandomAccessFile(path, "r").getChannel();
            map.put(path, channel);
        }
        channel.position(position);
        return channel;
    }

    public static FileChannel openChannel(String path) throws IOException {
        return openChannel(path, 0L);
    }

    /** Makes path the current file of this thread and returns its channel at position 0. */
    public static FileChannel openFile(String path) throws IOException {
        currentPath.set(path);
        return openChannel(path, 0L);
    }

    /** Makes path the current file of this thread without opening it yet. */
    public static void prepareFile(String path) {
        currentPath.set(path);
    }

    public static FileChannel openAt(String path, long position) throws IOException {
        currentPath.set(path);
        return openChannel(path, position);
    }

    /** The current file's channel, positioned at position. */
    public static FileChannel positionAt(long position) throws IOException {
        String path = currentPath.get();
        if (path == null) {
            throw new IOException("no datafile opened on this thread");
        }
        return openChannel(path, position);
    }

    public static FileChannel channelAt(long position) throws IOException {
        return positionAt(position);
    }

    public static FileChannel openChannel(long position) throws IOException {
        return positionAt(position);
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

    public static int readInto(FileChannel channel, ByteBuffer buffer) throws IOException {
        return readFully(channel, buffer);
    }

    public static int read(FileChannel channel, ByteBuffer buffer) throws IOException {
        return readFully(channel, buffer);
    }

    /**
     * Reads len bytes at position of path into buffer (from index 0, limit len). True when the
     * whole block was read; the buffer's position is left at the end of the bytes read.
     */
    public static boolean readBlock(String path, ByteBuffer buffer, long position, int len) throws IOException {
        buffer.clear();
        buffer.limit(len);
        int n = readFully(openChannel(path, position), buffer);
        return n == len;
    }

    /** readBlock that reports a failed read as false instead of throwing. */
    public static boolean readCached(String path, ByteBuffer buffer, long position, int len) {
        try {
            return readBlock(path, buffer, position, len);
        } catch (IOException e) {
            LOG.debug("read of {} at {} failed: {}", path, position, e.getMessage());
            return false;
        }
    }

    /**
     * Paths starting with '+' name ASM files, read through the disks added to AsmActions: opens
     * those disks, again (releasing the ones opened before) once the added disks have changed.
     */
    public static synchronized void initAsmAccess() {
        if (asmSession != null && asmSession.opensAddedDisks()) {
            return;
        }
        if (asmSession != null) {
            asmSession.releaseSession();
        }
        asmSession = new AsmActions();
    }

    /** Closes this thread's open channels. */
    public static void closeAll() {
        for (FileChannel channel : channels.get().values()) {
            try {
                channel.close();
            } catch (IOException e) {
                LOG.debug("close failed: {}", e.getMessage());
            }
        }
        channels.get().clear();
        currentPath.remove();
    }
}
