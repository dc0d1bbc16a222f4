package solsara;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Looks for an NTFS boot sector ("NTFS    " at byte 3). Its file records are not mapped, so a
 * volume found here is reported as incomplete and the caller scans it raw.
 */
public final class PrimaryExtentProbe {
    private static final byte[] OEM_ID = "NTFS    ".getBytes(StandardCharsets.US_ASCII);

    public Optional<FileExtents> probe(DataSource source) throws IOException {
        byte[] boot = new ByteReader(source).readBytes(3, OEM_ID.length);
        if (!Arrays.equals(boot, OEM_ID)) {
            return Optional.empty();
        }
        return Optional.of(new FileExtents("NTFS", List.of(), false, List.of(
                "NTFS file system found on " + source.getDisplayName() +
                        "; its file extents are not mapped, raw scan fallback will be used.")));
    }
}
