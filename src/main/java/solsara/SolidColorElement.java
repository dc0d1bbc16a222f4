/*
 * Paint element whose paint is a single colour. The colour is read from the solid-color attribute
 * and its opacity is taken from solid-opacity.
 */
package solsara;

import java.awt.Color;
import java.awt.Paint;

import org.jetbrains.annotations.NotNull;

@ElementCategories(categories = ElementCategory.Gradient)
@PermittedContent(categories = {
        ElementCategory.Animation,
        ElementCategory.Descriptive
})
public final class SolidColorElement
        extends AbstractElement
        implements PaintFillStyle {
    public static final String TAG_NAME = "solidcolor";

    private Color color;

    @Override
    @NotNull
    public String tagName() {
        return TAG_NAME;
    }

    @Override
    @NotNull
    public Paint getPaint() {
        return color;
    }

    @Override
    public void readAttributes(@NotNull ParseContext context) {
        super.readAttributes(context);

        Color solidColor =
                context
                        .getColor("solid-color");

        // When solid-opacity is absent, the colour's own alpha is kept. For example, alpha 128
        // gives a default opacity of 128 / 255, about 0.502.
        color =
                ColorUtil.withOpacity(
                        solidColor,
                        context.getFloat(
                                "solid-opacity",
                                solidColor.getAlpha() / 255f));
    }

}
