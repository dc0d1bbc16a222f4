package solsara;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

/**
 * Smooth cubic Bézier curve segment; the first control point is taken from the path builder.
 */
final class CubicSegment extends EdgeRenderer {
    /**
     * Both points are offsets added to the builder's end point when the path is built.
     */
    private final float endX;
    private final float endY;
    private final float control2X;
    private final float control2Y;

    public CubicSegment(boolean relative, float control2X, float control2Y,
                        float endX, float endY) {
        super(relative, 6);
        this.control2X = control2X;
        this.control2Y = control2Y;
        this.endX = endX;
        this.endY = endY;
    }

    @Override
    public void buildPath(@NotNull Path2D p, @NotNull PathContext pb) {
        Point2D.Float last = getEndPoint(pb);

        // The first control point comes from the builder, not from this segment.
        Point2D.Float control1 = reflectPoint(pb);
        p.curveTo(control1.x, control1.y,
                control2X + last.x, control2Y + last.y,
                endX + last.x, endY + last.y);
        pb.setCurrentPoint(p.getCurrentPoint());
        // The builder receives the absolute second control point after the curve is added.
        pb.setControlPoint(control2X + last.x, control2Y + last.y);
    }

    @Override
    public String toString() {
        // Prints the stored offsets, not the absolute coordinates.
        return "S " + control2X + " " + control2Y + " " + endX + " " + endY;
    }
}
