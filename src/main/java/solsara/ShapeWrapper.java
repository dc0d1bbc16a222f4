/*
 * Wraps an AWT shape and answers shape, bounds and length queries for it, caching the bounds and
 * perimeter after their first computation. PathShape overrides computeShape to adjust the path
 * before delegating here.
 */
package solsara;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

public class ShapeWrapper<T extends Shape> implements Measurable {
    /**
     * Zero-size rectangle at the origin.
     */
    public static final Rectangle2D EMPTY_RECT = new Rectangle();
    @NotNull protected final T shape;
    private Rectangle2D bounds;
    private double perimeter;

    public ShapeWrapper(@NotNull final T shape) {
        this(shape, Double.NaN);
    }

    private ShapeWrapper(@NotNull final T shape, final double perimeter) {
        this.shape = shape;
        this.perimeter = perimeter;
    }

    @NotNull
    @Override public Shape computeShape(@NotNull final RenderHints hints, final boolean showStroke) {
        return shape;
    }

    @Override
    @NotNull
    public Rectangle2D getBounds(@NotNull final RenderHints hints, final boolean showStroke) {
        // Computed once and kept, so later changes to the shape are not reflected; hints and the
        // stroke flag are ignored.
        if (bounds == null) {
            bounds = this.shape.getBounds2D();
        }
        return bounds;
    }

    @Override
    public double getLength(@NotNull final MeasureContext context) {
        // NaN marks a perimeter not yet computed, so a computed NaN would be recomputed on each
        // call.
        if (Double.isNaN(perimeter)) {
            perimeter = computePerimeter();
        }
        return perimeter;
    }

    private double computePerimeter() {
        // A 4 by 6 rectangle gives 2 × (4 + 6) = 20.
        if (shape instanceof Rectangle2D) {
            final Rectangle2D r = (Rectangle2D) shape;
            return 2 * (r.getWidth() + r.getHeight());
        } else if (shape instanceof Ellipse2D) {
            final Ellipse2D e = (Ellipse2D) shape;
            final double w = e.getWidth();
            final double h = e.getHeight();
            // Equal width and height make a circle with the width as its diameter, so the length
            // is pi × width.
            if (w == h) {
                return Math.PI * w;
            } else {
                return EllipseMath.perimeter(w / 2, h / 2);
            }
        } else {
            return computeGenericPerimeter();
        }
    }

    private double computeGenericPerimeter() {
        return ShapeMath.perimeter(shape);
    }
}
