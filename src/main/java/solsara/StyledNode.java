/*
 * Exposes a node's StyleOption flags as a set declared @NotNull.
 */
package solsara;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface StyledNode {
    @NotNull
    Set<StyleOption> getStyleOptions();
}
