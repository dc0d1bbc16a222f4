package solsara;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

/**
 * The gradientUnits / patternUnits values: coordinates as fractions of the painted shape's
 * bounding box, or in the user space the shape is drawn in.
 */
public enum GradientUnits {
    ObjectBoundingBox, UserSpaceOnUse;

    /**
     * The context lengths resolve against: a 1 by 1 view for the bounding box, else unchanged.
     */
    @NotNull
    public MeasureContext deriveMeasure(@NotNull MeasureContext context) {
        return this == ObjectBoundingBox ? context.withSize(1, 1) : context;
    }

    /**
     * A new transform from these units to user space.
     */
    @NotNull
    public AffineTransform viewTransform(@NotNull Rectangle2D bounds) {
        AffineTransform transform = new AffineTransform();
        if (this == ObjectBoundingBox) {
            transform.translate(bounds.getX(), bounds.getY());
            transform.scale(bounds.getWidth(), bounds.getHeight());
        }
        return transform;
    }

    /**
     * The rectangle x, y, width, height in user space.
     */
    @NotNull
    public Rectangle2D.Double computeViewBounds(@NotNull MeasureContext context, @NotNull Rectangle2D bbox,
                                                @NotNull FloatCompare x, @NotNull FloatCompare y,
                                                @NotNull FloatCompare width, @NotNull FloatCompare height) {
        MeasureContext local = deriveMeasure(context);
        double vx = x.resolveHorizontal(local);
        double vy = y.resolveVertical(local);
        double vw = width.resolveHorizontal(local);
        double vh = height.resolveVertical(local);
        if (this == ObjectBoundingBox) {
            return new Rectangle2D.Double(bbox.getX() + vx * bbox.getWidth(), bbox.getY() + vy * bbox.getHeight(),
                    vw * bbox.getWidth(), vh * bbox.getHeight());
        }
        return new Rectangle2D.Double(vx, vy, vw, vh);
    }
}
