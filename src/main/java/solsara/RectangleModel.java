/*
 * Holds four lengths and turns them into one reused rectangle, resolving x and width horizontally
 * and y and height vertically. A non-dynamic call returns the rectangle as last resolved, so until
 * a dynamic call has run it is still the empty rectangle at the origin.
 */
package solsara;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

/**
 * A rectangle whose lengths are resolved against the measure context of each dynamic call; like
 * LineShape it reuses one rectangle.
 */
public final class RectangleModel implements Measurable {
    /**
     * computeShape returns this same object, so a later dynamic update also changes a shape a
     * caller still holds.
     */
    @NotNull private final Rectangle2D.Float rect = new Rectangle2D.Float();
    private final FloatCompare x;
    private final FloatCompare y;
    private final FloatCompare width;
    private final FloatCompare height;

    public RectangleModel(@NotNull FloatCompare x, @NotNull FloatCompare y,
                          @NotNull FloatCompare width, @NotNull FloatCompare height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    private void update(@NotNull MeasureContext c) {
        rect.setRect(x.resolveHorizontal(c), y.resolveVertical(c), width.resolveHorizontal(c), height.resolveVertical(c));
    }

    @Override
    @NotNull
    public Shape computeShape(@NotNull RenderHints hints, boolean dynamic) {
        if (dynamic) update(hints.getMeasureContext());
        return rect;
    }

    @Override
    @NotNull
    public Rectangle2D getBounds(@NotNull RenderHints hints, boolean dynamic) {
        if (dynamic) update(hints.getMeasureContext());
        return rect.getBounds2D();
    }

    @Override
    public double getLength(@NotNull MeasureContext context) {
        // Perimeter from freshly resolved sizes, without touching rect; for example, width 10 and
        // height 5 give 2 * (10 + 5) = 30.
        return 2 * (width.resolveHorizontal(context) + height.resolveVertical(context));
    }
}
