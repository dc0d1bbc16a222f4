/*
 * Models a symbol element, a container whose own visibility is Hidden and whose fallback origin is
 * the negated refX and refY lengths resolved against a measure context. readAttributes reads those
 * two lengths after the superclass attributes, so it must run before getFallbackOrigin, which
 * otherwise dereferences null fields.
 */
package solsara;

import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

@Categories(value = {ElementCategory.Container, ElementCategory.Structural})
@PermittedContent(categories = {ElementCategory.Animation, ElementCategory.Descriptive, ElementCategory.Shape, ElementCategory.Structural, ElementCategory.Gradient}, elements = {AnchorElement.class, ClipPathElement.class, ImageElement.class, MarkerElement.class, MaskElement.class, FilterElement.class, PatternElement.class, StyleElement.class, SwitchElement.class, ViewElement.class})
public final class SymbolElement extends ViewportElement {

    public static final String SYMBOL_TAG = "symbol";

    private FloatCompare refX;
    private FloatCompare refY;

    @Override
    @NotNull
    public String tagName() {
        return SYMBOL_TAG;
    }

    @Override
    @NotNull
    protected Point2D getFallbackOrigin(@NotNull MeasureContext context) {
        // For example, refX resolving to 10 and refY resolving to 5 give an origin of (-10, -5).
        return new Point2D.Float(-refX.resolveX(context), -refY.resolveY(context));
    }

    @Override
    @NotNull
    protected Visibility getVisibility() {
        return Visibility.Hidden;
    }

    @Override
    public void readAttributes(@NotNull ParseContext context) {
        super.readAttributes(context);

        this.refX = context.getHorizontalLength("refX");
        this.refY = context.getVerticalLength("refY");
    }

    @Override
    public boolean isContainer() {
        return true;
    }
}
