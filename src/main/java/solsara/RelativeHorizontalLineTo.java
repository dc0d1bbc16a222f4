/*
 * Path segment that draws a horizontal line by dx while keeping the current y.
 */
package solsara;

import java.awt.geom.Path2D;

import org.jetbrains.annotations.NotNull;

final class RelativeHorizontalLineTo extends EdgeRenderer
{
	private final float dx;

	public RelativeHorizontalLineTo( boolean relative, float dx )
	{
		super( relative, 2 );
		this.dx = dx;
	}

	@Override
	public void buildPath( @NotNull Path2D shape, @NotNull PathContext context )
	{
		// When isEnabled() is false, dx is used as an absolute x, e.g. dx 5 from (3,7) ends at
		// (8,7) if enabled, else at (5,7).
		float baseX = (isEnabled()) ? context.endPoint.x : 0;
		float baseY = context.endPoint.y;
		shape.lineTo( dx + baseX, baseY );
		context.setCurrentPoint( shape.getCurrentPoint() );
		context.setControlPoint( shape.getCurrentPoint() );
	}

	@Override
	public String toString()
	{
		return "H " + dx;
	}
}
