/*
 * Turns one cubic Bézier path command into a curve that starts at the current pen point. In
 * relative mode the two control points and the end point are offsets added to the current point;
 * otherwise they are used as absolute coordinates.
 */
package solsara;

import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

final class CubicBezierCommand implements PointTransform {
    private final boolean relative;
    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;
    private final float x3;
    private final float y3;

    public CubicBezierCommand(final boolean relative, float x1, float y1, float x2, float y2, float x3, float y3) {
        this.relative = relative;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
    }

    @NotNull
    @Override
    public CubicCurve transform(@NotNull final Point2D.Float current) {
        // Example: current (10, 20) with x3 = 5 and y3 = -2 ends at (15, 18) when relative and at
        // (5, -2) when absolute.
        if (relative) {
            return new CubicCurve(
                    current,
                    new Point2D.Float(current.x + x1, current.y + y1),
                    new Point2D.Float(current.x + x2, current.y + y2),
                    new Point2D.Float(current.x + x3, current.y + y3)
            );
        } else {
            return new CubicCurve(
                    current,
                    new Point2D.Float(x1, y1),
                    new Point2D.Float(x2, y2),
                    new Point2D.Float(x3, y3)
            );
        }
    }

    @Override
    public String toString() {
        // The labels bx through dy name x1 through y3 in order.
        return "CubicBezierCommand{" +
                "relative=" + relative +
                ", bx=" + x1 +
                ", by=" + y1 +
                ", cx=" + x2 +
                ", cy=" + y2 +
                ", dx=" + x3 +
                ", dy=" + y3 +
                '}';
    }
}
