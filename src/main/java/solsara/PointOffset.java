/*
 * Turns a point into a CubicCurve from that point to an end point: the point shifted by (dx, dy)
 * when relative, or the absolute point (dx, dy) otherwise.
 */
package solsara;

import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

final class PointOffset implements PointTransform {
    private final boolean relative;
    private final float dx;
    private final float dy;

    public PointOffset(boolean relative, float dx, float dy) {
        this.relative = relative;
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    @NotNull
    public CubicCurve transform(@NotNull Point2D.Float point) {
        if (this.relative) {
            return CubicCurve.between(point, new Point2D.Float(point.x + this.dx, point.y + this.dy));
        }
        return CubicCurve.between(point, new Point2D.Float(this.dx, this.dy));
    }
}
