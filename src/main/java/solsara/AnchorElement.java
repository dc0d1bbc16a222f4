/*
 * Declares the anchor element type: a final container whose annotations list the element
 * categories and the specific element classes it may hold, and whose tag name comes from a
 * constant.
 */
package solsara;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the {@code <a>} (anchor/link) element.
 */
@ElementCategories( value = {ElementCategory.Container} )
@PermittedContent( categories = {ElementCategory.Container, ElementCategory.Descriptive, ElementCategory.Shape, ElementCategory.Structural, ElementCategory.Gradient, ElementCategory.Animation},
		elements = {AnchorElement.class, ClipPathElement.class, ImageElement.class, FilterElement.class, MarkerElement.class, MaskElement.class, PatternElement.class, StyleElement.class, TextElement.class, ViewElement.class} )
public final class AnchorElement extends ContainerElement implements NodeContainer<MarkupNode>
{
	/** Tag name for anchor elements. */
	public static final String TAG_NAME = "a";

	@NotNull
	@Override
	public String tagName()
	{
		// Returns the shared constant, so this method and any lookup by TAG_NAME use the same
		// string.
		return TAG_NAME;
	}
}
