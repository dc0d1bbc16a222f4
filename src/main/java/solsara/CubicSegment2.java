/*
 * Appends a cubic Bézier curve to a path and records the resulting state in the builder. Both
 * control points and the end point are offset by the point getEndPoint returns for the builder.
 */
package solsara;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

final class CubicSegment2 extends EdgeRenderer {
	private final float ctrl1X, ctrl1Y;
	private final float ctrl2X, ctrl2Y;
	private final float endX, endY;

	public CubicSegment2(boolean relative, float ctrl1X, float ctrl1Y, float ctrl2X, float ctrl2Y, float endX, float endY) {
		super(relative, 6);
		this.ctrl1X = ctrl1X;
		this.ctrl1Y = ctrl1Y;
		this.ctrl2X = ctrl2X;
		this.ctrl2Y = ctrl2Y;
		this.endX = endX;
		this.endY = endY;
	}

	@Override
	public void buildPath(@NotNull Path2D path, @NotNull PathContext builder) {
		Point2D.Float endPoint = getEndPoint(builder);
		path.curveTo(
			ctrl1X + endPoint.x, ctrl1Y + endPoint.y,
			ctrl2X + endPoint.x, ctrl2Y + endPoint.y,
			endX + endPoint.x, endY + endPoint.y
		);
		builder.setCurrentPoint(path.getCurrentPoint());
		// The stored control point is the offset second control point; e.g. endPoint (10, 5) and
		// ctrl2 (2, 3) store (12, 8).
		builder.setControlPoint(ctrl2X + endPoint.x, ctrl2Y + endPoint.y);
	}

	@Override
	public String toString() {
		return "C " + ctrl1X + ' ' + ctrl1Y + ' ' + ctrl2X + ' ' + ctrl2Y + ' ' + endX + ' ' + endY;
	}
}
