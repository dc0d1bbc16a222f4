/*
 * Path segment that draws a straight line offset by dx and dy from the point getEndPoint supplies.
 */
package solsara;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

final class RelativeLineTo extends EdgeRenderer
{
	private final float dx;
	private final float dy;

	public RelativeLineTo( boolean relative, float dx, float dy )
	{
		super( relative, 2 );
		this.dx = dx;
		this.dy = dy;
	}

	public float getDx()
	{
		return dx;
	}

	public float getDy()
	{
		return dy;
	}

	@Override
	public void buildPath( @NotNull Path2D shape, @NotNull PathContext context )
	{
		Point2D.Float point = getEndPoint( context );
		// For example, an end point of (2,3) with offsets (4,-1) puts the line end at (6,2).
		shape.lineTo( dx + point.x, dy + point.y );
		context.setCurrentPoint( shape.getCurrentPoint() );
		// Both the current and the control point move to the new end, since later segments read
		// their start from the context.
		context.setControlPoint( shape.getCurrentPoint() );
	}

	@Override
	public int getOrder()
	{
		return 2;
	}

	@Override
	public String toString()
	{
		return "L " + dx + " " + dy;
	}
}
