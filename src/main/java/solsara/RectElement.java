/*
 * Builds a rectangle shape from x, y, width and height, and picks the rounded model only when a
 * corner radius comes out non-zero.
 */
package solsara;

import org.jetbrains.annotations.NotNull;

/**
 * The <i>rect</i> element.
 *
 */
@Category({ElementCategory.BasicShape, ElementCategory.Graphic, ElementCategory.Shape})
@Content(categories = {ElementCategory.Animation, ElementCategory.Descriptive})
public final class RectElement extends ShapeElement {

    public static final String TAG = "rect";

    @Override
    @NotNull
    public String tagName() {
        return TAG;
    }

    @Override
    @NotNull
    protected Measurable createShapeModel(@NotNull ParseContext context) {
        final FloatCompare x = context.readLength("x", 0.0F);
        final FloatCompare y = context.readLength("y", 0.0F);
        final FloatCompare width = context.readLength("width", 0.0F);
        final FloatCompare height = context.readLength("height", 0.0F);
        // A missing ry copies rx, and an auto value on either axis takes the other axis; for
        // example, rx auto with ry 4 gives radii of 4 and 4.
        final FloatCompare rx = context.getLength("rx", FloatCompare.AUTO);
        final FloatCompare ry = context.getLength("ry", rx);

        FloatCompare rrx = rx.isAuto() ? ry : rx;
        FloatCompare rry = ry.isAuto() ? rx : ry;

        // When both radii are still auto, orDefault(0) applies. Zero on both axes selects the
        // plain rectangle model.
        rrx = rrx.toUserUnits().orDefault(0);
        rry = rry.toUserUnits().orDefault(0);

        if (rrx.isZero() && rry.isZero()) {
            return new RectangleModel(x, y, width, height);
        } else {
            return new RoundedRectangleModel(x, y, width, height, rrx, rry);
        }
    }

}
// end-of-file
