/*
 * Contract for an object that yields a shape and its bounds, where the dynamic flag asks for a
 * recompute first. By default a source is filled and has bounds, and getShape always requests a
 * recomputed shape.
 */
package solsara;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

public interface ShapeSource {

    default boolean isFilled() {
        return true;
    }

    @NotNull
    default Shape getShape(
            @NotNull RenderHints hints
    ) {
        return computeShape(hints, true);
    }

    @NotNull
    Shape computeShape(
            @NotNull RenderHints hints,
            boolean dynamic
    );

    @NotNull
    Rectangle2D getBounds(
            @NotNull RenderHints hints,
            boolean dynamic
    );

    default boolean hasBounds() {
        return true;
    }
}
