package solsara;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Optional;

/**
 * Looks for an ext2/3/4 superblock (magic 0xEF53 at byte 1080). Its inodes are not mapped, so a
 * volume found here is reported as incomplete and the caller scans it raw.
 */
public final class SecondaryExtentProbe {
    private static final long MAGIC_OFFSET = 1024 + 56;
    private static final int EXT_MAGIC = 0xEF53;

    public Optional<FileExtents> probe(DataSource source) throws IOException {
        byte[] magic = new ByteReader(source).readBytes(MAGIC_OFFSET, 2);
        if (magic.length < 2 || ByteReader.readInt16(magic, 0, ByteOrder.LITTLE_ENDIAN) != EXT_MAGIC) {
            return Optional.empty();
        }
        return Optional.of(new FileExtents("EXT", List.of(), false, List.of(
                "ext file system found on " + source.getDisplayName() +
                        "; its file extents are not mapped, raw scan fallback will be used.")));
    }
}
