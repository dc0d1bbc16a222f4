/*
 * Defines the circle element, whose shape model is built from its centre and radius attributes.
 */
package solsara;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the {@code <circle>} element.
 */
@ElementCategories( value = {ElementCategory.BasicShape, ElementCategory.Graphic, ElementCategory.Shape} )
@PermittedContent( categories = {ElementCategory.Animation, ElementCategory.Descriptive} )
public final class CircleElement extends ShapeElement
{
	/** Tag name for circle elements. */
	public static final String TAG_NAME = "circle";

	@NotNull
	@Override
	public String tagName()
	{
		return TAG_NAME;
	}

	@NotNull
	@Override
	protected Measurable createShapeModel( @NotNull ParseContext context )
	{
		// Each getFloat call passes 0 as the fallback for cx, cy and r, so without those
		// attributes the circle gets a zero radius at the origin.
		return new CircleShape(
			context.getFloat( "cx", 0 ),
			context.getFloat( "cy", 0 ),
			context.getFloat( "r", 0)
		);
	}
}
