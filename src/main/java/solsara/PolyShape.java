/*
 * Base for polygon-like shapes that turns a points attribute into a line path; subclasses decide
 * whether the path is closed.
 */
package solsara;

import java.awt.Rectangle;
import java.awt.geom.Path2D;

import org.jetbrains.annotations.NotNull;

public abstract class PolyShape extends ShapeElement implements Styled
{
	private ElementStyle style;

	@NotNull
	@Override
	public ElementStyle getStyle()
	{
		return style;
	}

	@NotNull
	@Override
	protected final Measurable createShapeModel( @NotNull ParseContext context )
	{
		style = ElementStyle.parse( context );

		// Values are read as x,y pairs; a trailing unpaired value is ignored.
		float[] points = context.getFloatArray( "points" );
		if( points.length > 1 )
		{
			Path2D path = new Path2D.Float( Path2D.WIND_EVEN_ODD, points.length / 2 );
			path.moveTo( points[0], points[1] );
			// For points 0,0,10,0,10,10 the path moves to (0,0) and draws lines to (10,0) and
			// (10,10).
			for( int i = 2; i + 1 < points.length; i += 2 )
			{
				path.lineTo( points[i], points[i + 1] );
			}
			if( isClosed() )
			{
				path.closePath();
			}
			return new PathShape( path );
		}
		else
		{
			// With fewer than two numbers there is no point to draw, so an empty rectangle becomes
			// the model.
			return new ShapeWrapper<>( new Rectangle() );
		}
	}

	protected abstract boolean isClosed();
}
