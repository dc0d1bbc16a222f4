package solsara;

import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

/**
 * State carried between the edges of a path: the current end point and the last control point.
 */
public final class PathContext {
    @NotNull public final Point2D.Float endPoint = new Point2D.Float();
    @NotNull public final Point2D.Float controlPoint = new Point2D.Float();

    public void setCurrentPoint(@NotNull Point2D point) {
        endPoint.setLocation(point);
    }

    public void setControlPoint(@NotNull Point2D point) {
        controlPoint.setLocation(point);
    }

    public void setControlPoint(float x, float y) {
        controlPoint.setLocation(x, y);
    }
}
