/*
 * Contract for types that set themselves up from a ParseContext's attributes.
 */
package solsara;

import org.jetbrains.annotations.NotNull;

public interface Attributed {
    void readAttributes(@NotNull ParseContext context);
}
