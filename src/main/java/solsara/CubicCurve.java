package solsara;

import java.awt.geom.CubicCurve2D;
import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

/**
 * A cubic Bézier segment from p0 to p3 with control points p1 and p2.
 */
public final class CubicCurve extends CubicCurve2D.Float implements TransformResult {

    public CubicCurve(@NotNull Point2D.Float p0, @NotNull Point2D.Float p1,
                      @NotNull Point2D.Float p2, @NotNull Point2D.Float p3) {
        super(p0.x, p0.y, p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
    }

    /**
     * A straight line as a cubic, its control points at a third and two thirds of the way.
     */
    @NotNull
    public static CubicCurve between(@NotNull Point2D.Float from, @NotNull Point2D.Float to) {
        float dx = (to.x - from.x) / 3f;
        float dy = (to.y - from.y) / 3f;
        return new CubicCurve(from, new Point2D.Float(from.x + dx, from.y + dy),
                new Point2D.Float(from.x + 2 * dx, from.y + 2 * dy), to);
    }
}
