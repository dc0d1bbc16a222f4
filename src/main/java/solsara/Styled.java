/*
 * Exposes an ElementStyle, annotated @NotNull so callers skip null checks.
 */
package solsara;

import org.jetbrains.annotations.NotNull;

public interface Styled {
    @NotNull
    ElementStyle getStyle();
}
