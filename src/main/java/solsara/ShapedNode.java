/*
 * Contract for nodes that give an outline shape for the given render hints.
 */
package solsara;

import java.awt.Shape;

import org.jetbrains.annotations.NotNull;

public interface ShapedNode {
    @NotNull
    Shape getOutline(@NotNull RenderHints hints);
}
