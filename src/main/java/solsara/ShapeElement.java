/*
 * Base for elements drawn from a single geometric model. readAttributes fills in the paint, clip,
 * stroke fill, path length, markers and style options, and gets the model from the subclass
 * through createShapeModel. Outlines, bounding boxes and painting then delegate to that model. All
 * of these fields are null until readAttributes has run, so attributes must be read before any
 * rendering. Painting passes the shape, its optional bounds, a stroke scaled for the path length
 * and the three markers to ShapePainter.
 */
package solsara;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ShapeElement extends BaseRenderable implements
        ShapedNode,
        StyledNode,
        BoundedNode,
        ContainerNode,
        PaintedNode {
    private FillSettings fillPaint;
    private ClipSource clipSource;

    private FloatCompare strokeFill;
    private FloatCompare pathLength;
    private Measurable shapeModel;
    private MarkerElement startMarker;
    private MarkerElement midMarker;
    private MarkerElement endMarker;
    private Set<StyleOption> styleSet;

    @NotNull
    public FillSettings getFillPaint() {
        return fillPaint;
    }

    @Override
    @NotNull
    public Configurer<ConfigTarget> getConfigurer() {
        // The lambda reads the fields when it is called, so it reflects the latest readAttributes.
        return target
                -> target.configure(clipSource, strokeFill);
    }

    @NotNull
    public Measurable getShapeModel() {
        return shapeModel;
    }

    @Override
    @NotNull
    public Set<StyleOption> getStyleOptions() {
        return styleSet;
    }

    /**
     * Because this method is final, the order stays fixed: the shape model is created after paint,
     * clip and stroke fill are read, and before the path length, markers and style options.
     */
    @Override
    public final void readAttributes(@NotNull ParseContext context) {
        super.readAttributes(context);

        fillPaint = FillSettings.parse(context);
        clipSource = AttributeParsers.parseClipSource(context);
        strokeFill = AttributeParsers.parseStrokeFill(context);
        shapeModel = createShapeModel(context);
        pathLength = context.getLength("pathLength", FloatCompare.UNSPECIFIED);

        // The general marker reference fills in for any of the start, mid and end markers that
        // lack their own reference. For example, with both marker and marker-end set, the start
        // and mid markers come from marker and the end marker from marker-end.
        MarkerElement markerUrl = context.getElement(
                MarkerElement.class,
                context.getReference("marker"));

        startMarker = context.getElement(
                MarkerElement.class,
                context.getReference(
                        "marker-start"));

        if (startMarker == null)
            startMarker = markerUrl;

        midMarker = context.getElement(
                MarkerElement.class,
                context.getReference(
                        "marker-mid"));

        if (midMarker == null)
            midMarker = markerUrl;

        endMarker = context.getElement(
                MarkerElement.class,
                context.getReference(
                        "marker-end"));

        if (endMarker == null)
            endMarker = markerUrl;

        styleSet = StyleOption.parse(context);
    }

    /**
     * Called from readAttributes. The returned model backs the outline, bounds, length and
     * painting.
     */
    @NotNull
    protected abstract Measurable
    createShapeModel(@NotNull ParseContext context);

    @Override
    @NotNull
    public Shape getOutline(@NotNull RenderHints hints) {
        return shapeModel.getShape(hints);
    }

    @Override
    @NotNull
    public Rectangle2D getBoundingBox(
            @NotNull RenderHints hints,
            BoundedNode.BoxType type
    ) {
        // The bounds are recomputed. A stroke box grows by the paint style's stroke width only when
        // it is specified and resolves above zero.
        Rectangle2D bounds = shapeModel.getBounds(hints, true);
        if (type == BoundedNode.BoxType.StrokeBox) {
            FloatCompare width = hints
                    .getPaintStyle()
                    .width;

            // A missing, unspecified or non-positive width leaves the geometric bounds unchanged.
            if (width != null && width.isSpecified()) {
                float strokeWidth = width
                        .getAdjustedValue(hints.getMeasureContext());

                if (strokeWidth > 0)
                    bounds = ShapeMath.grow(bounds, strokeWidth);
            }
        }

        return bounds;
    }

    @Override
    public boolean isActive(@NotNull RenderHints hints) {
        return super.isActive(hints);
    }

    @Override
    public boolean acceptsChild(@NotNull MarkupNode child) {
        // Only marker elements are accepted as children.
        return child instanceof MarkerElement;
    }

    // Scales the stroke so that dash patterns follow the declared path length
    @NotNull
    private Stroke buildStroke(@NotNull RenderHints hints) {
        MeasureContext context = hints.getMeasureContext();
        // With no declared path length the scale stays 1. For example, a real length of 200 with a
        // pathLength of 100 gives a scale of 2.
        float j = 1;

        if (pathLength.isSpecified()) {
            double length = pathLength
                    .getAdjustedValue(context);

            j = (float) (shapeModel
                    .getLength(context) / length);
        }

        return hints.createStroke(j);
    }

    @Override
    public final void paintContent(
            @NotNull RenderHints hints,
            @NotNull Renderer renderer
    ) {
        Shape shape = shapeModel.getShape(hints);
        @Nullable Rectangle2D bounds = null;

        // A model that reports no bounds gives the painter null bounds. When bounds are requested,
        // they are taken with dynamic false.
        if (shapeModel.hasBounds())
            bounds = shapeModel.getBounds(hints, false);

        Stroke stroke = buildStroke(hints);

        ShapePainter.paint(
                renderer,
                shapeModel.isFilled(),
                hints.getRenderFlags(),
                new ShapePainter.PaintInfo(
                        hints, getStyleOptions(), stroke,
                        getPaint()),
                new ShapePainter.ShapeData(
                        shape, bounds),
                new ShapePainter.MarkerData(
                        this,
                        startMarker, midMarker,
                        endMarker,
                        hasMarkers()
                )
        );
    }

    /**
     * Always true here. The value reaches the painter inside the marker data, and subclasses may
     * override it.
     */
    protected boolean hasMarkers() {
        return true;
    }

    @Override
    @NotNull
    public Configurer getFillConfigurer() {
        return getFillPaint();
    }
}
