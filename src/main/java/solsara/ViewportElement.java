package solsara;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element that sets up a viewport: x, y, width, height and an optional viewBox.
 */
public abstract class ViewportElement extends ContainerElement {
    protected FloatCompare x;
    protected FloatCompare y;
    protected FloatCompare specifiedWidth;
    protected FloatCompare specifiedHeight;
    /** Null when the viewBox attribute is missing or does not hold four numbers. */
    @Nullable protected Rectangle2D.Float viewBox;

    @Override
    public void readAttributes(@NotNull ParseContext context) {
        super.readAttributes(context);
        x = context.getHorizontalLength("x");
        y = context.getVerticalLength("y");
        specifiedWidth = context.getLength("width", FloatCompare.UNSPECIFIED);
        specifiedHeight = context.getLength("height", FloatCompare.UNSPECIFIED);
        float[] box = context.getFloatArray("viewBox");
        viewBox = box.length == 4 ? new Rectangle2D.Float(box[0], box[1], box[2], box[3]) : null;
    }

    /**
     * The origin used when none is given; none by default.
     */
    @Nullable
    protected Point2D getFallbackOrigin(@NotNull MeasureContext context) {
        return null;
    }

    @NotNull
    protected Visibility getVisibility() {
        return Visibility.Visible;
    }

    public boolean isContainer() {
        return false;
    }
}
