package solsara;

import java.awt.RenderingHints;
import java.awt.Stroke;

import org.jetbrains.annotations.NotNull;

/**
 * What the painting code reads while drawing: the measure context lengths resolve against, the
 * opacity, the stroke style, the fill rule and the AWT rendering flags.
 */
public final class RenderHints {
    @NotNull private final MeasureContext measure;
    private final float opacity;
    @NotNull private final StrokeStyle paintStyle;
    @NotNull private final RenderingHints renderFlags;
    @NotNull private FillRule fillRule = FillRule.NonZero;

    /**
     * Opacity 1, the initial stroke style and antialiased drawing.
     */
    public RenderHints(@NotNull MeasureContext measure) {
        this(measure, 1f, new StrokeStyle());
    }

    public RenderHints(@NotNull MeasureContext measure, float opacity, @NotNull StrokeStyle paintStyle) {
        this.measure = measure;
        this.opacity = opacity;
        this.paintStyle = paintStyle;
        this.renderFlags = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    @NotNull
    public MeasureContext getMeasureContext() {
        return measure;
    }

    @NotNull
    public MeasureContext getMeasure() {
        return measure;
    }

    /**
     * The same hints measured against another context (a new viewport).
     */
    @NotNull
    public RenderHints withMeasure(@NotNull MeasureContext context) {
        RenderHints hints = new RenderHints(context, opacity, paintStyle);
        hints.fillRule = fillRule;
        hints.renderFlags.putAll(renderFlags);
        return hints;
    }

    public float getOpacity() {
        return opacity;
    }

    @NotNull
    public FillRule getFillRule() {
        return fillRule;
    }

    public void setFillRule(@NotNull FillRule fillRule) {
        this.fillRule = fillRule;
    }

    @NotNull
    public StrokeStyle getPaintStyle() {
        return paintStyle;
    }

    /**
     * The stroke of the paint style; dash lengths are multiplied by scale.
     */
    @NotNull
    public Stroke createStroke(float scale) {
        return StrokeFactory.createStroke(scale, measure, paintStyle);
    }

    @NotNull
    public RenderingHints getRenderFlags() {
        return renderFlags;
    }

    /**
     * Moves the renderer's origin so that the user-space point (x, y) is drawn at (0, 0).
     */
    public void translate(@NotNull Renderer renderer, double x, double y) {
        renderer.getGraphics().translate(-x, -y);
    }
}
