package solsara;

import java.util.Optional;

/**
 * Last probe, reached when no file system was recognised: it finds none either, which leaves the
 * caller to scan the source raw.
 */
public final class FallbackExtentProbe {
    public Optional<FileExtents> probe(DataSource source) {
        return Optional.empty();
    }
}
