/*
 * Interface for nodes that may hold children; by default none is accepted.
 */
package solsara;

import org.jetbrains.annotations.NotNull;

public interface ContainerNode {
    default boolean acceptsChild(@NotNull MarkupNode child) {
        return false;
    }
}
