package solsara;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * The stop element of a gradient: an offset (number or percentage) and a colour with opacity.
 */
public final class GradientStop extends BaseNode {
    public static final String TAG = "stop";

    private static final MeasureContext UNIT_VIEW = new MeasureContext(1, 1, 0, 0);

    private float offset;
    @NotNull private Color color = ColorPaintProvider.DEFAULT_COLOR;

    @Override
    @NotNull
    public String tagName() {
        return TAG;
    }

    @Override
    public void readAttributes(@NotNull ParseContext context) {
        super.readAttributes(context);
        // Against a 1 by 1 view a percentage resolves to a fraction: 50% gives 0.5.
        offset = context.getLength("offset", FloatCompare.ZERO).resolve(UNIT_VIEW);
        color = ColorUtil.withOpacity(context.getColor("stop-color"), context.getFloat("stop-opacity", 1));
    }

    public float getOffset() {
        return offset;
    }

    @NotNull
    public Color getColor() {
        return color;
    }
}
