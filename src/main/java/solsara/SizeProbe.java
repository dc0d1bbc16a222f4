package solsara;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A file laid out in runs (extents) of a delegate source, read as one source of length bytes.
 * Positions are file positions; bytes of the file that no extent covers read as zeros.
 */
public final class SizeProbe implements DataSource {

    /** length bytes of the file from fileOffset sit in the delegate at sourceOffset. */
    public record Extent(long fileOffset, long sourceOffset, long length) {
    }

    private final DataSource delegate;
    private final String id;
    private final String displayName;
    private final long length;
    private final List<Extent> extents;
    private final boolean closeDelegate;
    private final Map<String, String> metadata;

    public SizeProbe(DataSource delegate, String id, String displayName, long length,
            List<Extent> extents, boolean closeDelegate, Map<String, String> properties) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.id = id;
        this.displayName = displayName;
        this.length = length;
        this.extents = List.copyOf(extents);
        this.closeDelegate = closeDelegate;
        this.metadata = new LinkedHashMap<>(properties);
        this.metadata.put("extentCount", Integer.toString(extents.size()));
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
    public long getSize() {
        return length;
    }

    /** Fills the buffer up to the file's end, extent by extent; -1 at or past the end. */
    @Override
    public int read(long position, ByteBuffer target) throws IOException {
        if (position < 0 || position >= length) {
            return -1;
        }
        int total = 0;
        while (target.hasRemaining() && position + total < length) {
            long filePos = position + total;
            int want = (int) Math.min(target.remaining(), length - filePos);
            Extent extent = extentAt(filePos);
            if (extent == null) {
                // A hole: zeros up to the next extent or the end of the file.
                int zeros = (int) Math.min(want, nextExtentStart(filePos) - filePos);
                target.put(new byte[zeros]);
                total += zeros;
                continue;
            }
            int chunk = (int) Math.min(want, extent.fileOffset() + extent.length() - filePos);
            ByteBuffer slice = ByteBuffer.allocate(chunk);
            int read = delegate.read(extent.sourceOffset() + filePos - extent.fileOffset(), slice);
            if (read <= 0) {
                break;
            }
            slice.flip();
            target.put(slice);
            total += read;
        }
        return total == 0 ? -1 : total;
    }

    private Extent extentAt(long filePos) {
        for (Extent extent : extents) {
            if (filePos >= extent.fileOffset() && filePos < extent.fileOffset() + extent.length()) {
                return extent;
            }
        }
        return null;
    }

    private long nextExtentStart(long filePos) {
        long next = length;
        for (Extent extent : extents) {
            if (extent.fileOffset() > filePos) {
                next = Math.min(next, extent.fileOffset());
            }
        }
        return next;
    }

    @Override
    public Map<String, String> getProperties() {
        return Map.copyOf(metadata);
    }

    @Override
    public void close() throws IOException {
        if (closeDelegate) {
            delegate.close();
        }
    }
}
