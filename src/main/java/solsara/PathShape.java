package solsara;

import java.awt.Shape;
import java.awt.geom.Path2D;

import org.jetbrains.annotations.NotNull;

/**
 * Shape wrapper for a Path2D that applies the winding rule from the render hints.
 */
public final class PathShape extends ShapeWrapper<Path2D> {
    /**
     * Wraps the path itself, not a copy.
     */
    public PathShape(@NotNull final Path2D shape) {
        super(shape);
    }

    @NotNull
    @Override
    public Shape computeShape(@NotNull final RenderHints hints, final boolean memo) {
        // This changes the shared Path2D on every call, so the last hints used decide its winding
        // rule.
        shape.setWindingRule(hints.getFillRule().awtWindingRule);
        return super.computeShape(hints, memo);
    }
}
