/*
 * Turns six lengths (position, size and corner radii) into a RoundRectangle2D resolved against a
 * MeasureContext, and serves it as a shape, as bounds and as an outline length. x, width and rx
 * resolve horizontally, and y, height and ry resolve vertically. The shape and bounds calls
 * re-resolve into the one cached rectangle only when dynamic is true, so until a dynamic call the
 * cached rectangle keeps its default zero geometry.
 */
package solsara;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import org.jetbrains.annotations.NotNull;

/**
 * A rectangle with corner radii rx and ry, resolved like RectangleModel. RoundRectangle2D takes
 * the arc diameters and limits them to the width and height.
 */
public final class RoundedRectangleModel implements Measurable {
    @NotNull private final RoundRectangle2D.Float rect = new RoundRectangle2D.Float();
    private final FloatCompare x;
    private final FloatCompare y;
    private final FloatCompare width;
    private final FloatCompare height;
    private final FloatCompare rx;
    private final FloatCompare ry;

    public RoundedRectangleModel(@NotNull FloatCompare x, @NotNull FloatCompare y, @NotNull FloatCompare width,
                                 @NotNull FloatCompare height, @NotNull FloatCompare rx, @NotNull FloatCompare ry) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rx = rx;
        this.ry = ry;
    }

    private void update(@NotNull MeasureContext c) {
        update(rect, c);
    }

    private void update(@NotNull RoundRectangle2D.Float rect, @NotNull MeasureContext c) {
        // Radii are doubled because setRoundRect takes arc diameters, so rx 5 gives an arc width
        // of 10.
        rect.setRoundRect(x.resolveHorizontal(c), y.resolveVertical(c), width.resolveHorizontal(c),
                height.resolveVertical(c), 2 * rx.resolveHorizontal(c), 2 * ry.resolveVertical(c));
    }

    @Override
    @NotNull
    public Shape computeShape(@NotNull RenderHints hints, boolean dynamic) {
        if (dynamic) update(hints.getMeasureContext());
        // The cached instance itself is returned, so a later dynamic call changes a shape that a
        // caller still holds.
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
        // A fresh rectangle, so the cached one stays untouched.
        RoundRectangle2D.Float r = new RoundRectangle2D.Float();
        update(r, context);
        return ShapeMath.perimeter(r);
    }
}
