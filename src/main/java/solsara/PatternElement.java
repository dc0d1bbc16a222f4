/*
 * Models a pattern paint. It reads its geometry, units and transform from attributes, and takes
 * any missing value from a pattern referenced by href. When asked to fill or stroke a shape, it
 * renders its children into a tile and wraps the tile image as a texture paint. readAttributes
 * must run before fill, draw, getSize or isVisible, because those methods use the fields it sets.
 * The renderer is handed a supplier rather than a finished paint, so the tile is built from the
 * shape's bounding box.
 */
package solsara;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The <i>pattern</i> element.
 *
 */
@Category(ElementCategory.Container)
@Content(children = {AnchorElement.class, TextElement.class, UseElement.class, MaskElement.class, LineElement.class, EllipseElement.class, PatternElement.class, StyleElement.class, ImageElement.class, GradientElement.class}, categories = {ElementCategory.Animation, ElementCategory.Descriptive, ElementCategory.Shape, ElementCategory.Structural, ElementCategory.Gradient})
public final class PatternElement extends Element implements ContainerNode, Matchable<MarkupNode>, Paintable {

    public static final String TAG = "pattern";

    // Position and size in the units chosen by patternUnits, set in readAttributes.
    private FloatCompare xPos;
    private FloatCompare yPos;
    private FloatCompare width;
    private FloatCompare height;
    private GradientUnits patternUnits;
    private GradientUnits contentUnits;
    private AffineTransform transform;

    @Override
    @NotNull
    public String tagName() {
        return TAG;
    }

    @Override
    @NotNull
    protected Point2D getOrigin(@NotNull MeasureContext context) {
        return new Point2D.Float(0, 0);
    }

    @Override
    @Nullable
    protected Point2D getFallbackOrigin(@NotNull MeasureContext context) {
        return null;
    }

    @Override
    @NotNull
    protected Visibility getVisibility() {
        // Always Hidden, whatever the attributes say.
        return Visibility.Hidden;
    }

    @Override
    @NotNull
    public FloatDimension getSize(@NotNull RenderHints hints) {
        // Width and height use separate horizontal and vertical conversions from the measure
        // context.
        return new FloatDimension(width.toPixels(hints.getMeasure()), height.toVerticalPixels(hints.getMeasure()));
    }


    @Override
    public void readAttributes(@NotNull ParseContext context) {
        super.readAttributes(context);

        // The href target is resolved first, because each default below comes from it when it is
        // present.
        PatternElement baseElement = this.findReferencedPattern(context);
        // Children are inherited only when this element has none of its own.
        if (this.children == null && baseElement != null) {
            this.children = baseElement.children;
        }

        // The style source is replaced whenever a base exists, unlike the values below, which only
        // use the base as a default.
        this.styleSource = (baseElement != null) ? baseElement.styleSource : this.styleSource;

        // Without a base, tile geometry defaults to objectBoundingBox and content to
        // userSpaceOnUse. The units must be set here, before the lengths below resolve against
        // them.
        this.patternUnits = context.getEnum("patternUnits", (baseElement != null) ? baseElement.patternUnits : GradientUnits.ObjectBoundingBox);
        this.contentUnits = context.getEnum("patternContentUnits", (baseElement != null) ? baseElement.contentUnits : GradientUnits.UserSpaceOnUse);

        // With no x attribute and no base, x is ZERO, resolved against patternUnits.
        this.xPos = context.getLength("x", (baseElement != null) ? baseElement.xPos : FloatCompare.ZERO).resolve(this.patternUnits);
        this.yPos = context.getLength("y", (baseElement != null) ? baseElement.yPos : FloatCompare.ZERO).resolve(this.patternUnits);

        // Width and height are also converted to user units before they are resolved.
        this.width = context.getLength("width", (baseElement != null) ? baseElement.width : FloatCompare.ZERO).toUserUnits().resolve(this.patternUnits);
        this.height = context.getLength("height", (baseElement != null) ? baseElement.height : FloatCompare.ZERO).toUserUnits().resolve(this.patternUnits);

        // A transform given on this element wins; otherwise the base's transform is used, and that
        // may also be null.
        this.transform = context.getTransform("patternTransform");
        if (this.transform == null && baseElement != null) {
            this.transform = baseElement.transform;
        }
    }

    @Nullable
    private PatternElement findReferencedPattern(@NotNull ParseContext context) {
        PatternElement baseElement = context.getReferenced(PatternElement.class, context.getHref());
        // A pattern that references itself is treated as having no base, so it never copies from
        // itself.
        return (baseElement != this) ? baseElement : null;
    }

    @Override
    public boolean isVisible() {
        // A zero width or height makes the pattern invisible before the interface's own check is
        // asked.
        return !this.width.isZero() && !this.height.isZero() && Paintable.super.isVisible();
    }

    @Override
    public void fill(@NotNull Renderer renderer, @NotNull RenderHints hints, @NotNull Shape shape, @Nullable Rectangle2D boundingBox) {
        // Falls back to the shape's own bounds when the caller gives no bounding box.
        final Rectangle2D bounds = (boundingBox != null) ? boundingBox : shape.getBounds2D();
        // createPaint runs whenever the renderer invokes this supplier, using the bounds captured
        // here.
        renderer.setPaint(() -> this.createPaint(renderer, hints, bounds));
        renderer.fillShape(shape);
    }

    @Override
    public void draw(@NotNull Renderer renderer, @NotNull RenderHints hints, @NotNull Shape shape, @Nullable Rectangle2D boundingBox) {
        final Rectangle2D bounds = (boundingBox != null) ? boundingBox : shape.getBounds2D();
        renderer.setPaint(() -> this.createPaint(renderer, hints, bounds));
        renderer.strokeShape(shape);
    }

    @NotNull
    private Paint createPaint(@NotNull Renderer renderer, @NotNull RenderHints hints, @NotNull Rectangle2D boundingBox) {
        final MeasureContext measure = hints.getMeasure();
        // Computes the tile rectangle from x, y, width and height in patternUnits, relative to the
        // bounding box.
        final Rectangle2D.Double viewBox = patternUnits.computeViewBounds(measure, boundingBox, xPos, yPos, width, height);
        final Tile patternTile = Tile.create(NodeRenderer::renderNode, hints, null, viewBox, boundingBox, contentUnits);
        // If no tile can be made, the default color is used instead.
        if (patternTile == null) {
            return ColorPaintProvider.DEFAULT_COLOR;
        }
        patternTile.render(renderer, (patternRenderer, patternHints) -> {
            // For userSpaceOnUse content, the drawing is translated by the view box origin before
            // the children render.
            if (contentUnits == GradientUnits.UserSpaceOnUse) {
                patternHints.translate(patternRenderer, viewBox.getX(), viewBox.getY());
            }
            // Children render into an area the size of the view box.
            renderChildren(new FloatDimension(viewBox), children, patternHints, patternRenderer);
        });
        // With a patternTransform, the texture is wrapped so that the transform applies to the
        // tile.
        if (transform != null) {
            return new TransformedPaint(new TexturePaint(patternTile.toImage(), viewBox), transform);
        }
        return new TexturePaint(patternTile.toImage(), viewBox);
    }

    /**
     * Returns {@code true} iff this element may contain child elements.
     */
    @Override
    public boolean isContainer() {
        return true;
    }

    @Override
    public boolean matches(@NotNull MarkupNode element) {
        // Matches by identity only.
        return (element == this);
    }

}
// end-of-file
