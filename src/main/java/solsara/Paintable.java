package solsara;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A fill or stroke paint that draws a shape through the renderer.
 */
public interface Paintable {
    void fill(@NotNull Renderer renderer, @NotNull RenderHints hints, @NotNull Shape shape, @Nullable Rectangle2D bounds);

    void draw(@NotNull Renderer renderer, @NotNull RenderHints hints, @NotNull Shape shape, @Nullable Rectangle2D bounds);

    default boolean isVisible() {
        return true;
    }
}
