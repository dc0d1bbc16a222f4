/*
 * Tries the primary, then the secondary, then the fallback extent probe and returns the first
 * non-empty result; an IOException from any probe reaches the caller.
 */
package solsara;

import java.io.IOException;
import java.util.Optional;

public final class ExtentResolver {
    public Optional<FileExtents> resolve(DataSource source) throws IOException {
        Optional<FileExtents> primary = new PrimaryExtentProbe().probe(source);
        if (primary.isPresent()) {
            return primary;
        }
        Optional<FileExtents> secondary = new SecondaryExtentProbe().probe(source);
        if (secondary.isPresent()) {
            return secondary;
        }
        return new FallbackExtentProbe().probe(source);
    }
}
