package solsara;

import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

public interface BoundedNode {
    /**
     * The geometry alone, or the geometry grown by the stroke.
     */
    enum BoxType {
        BoundingBox, StrokeBox
    }

    @NotNull
    Rectangle2D getBoundingBox(@NotNull RenderHints hints, BoxType type);
}
