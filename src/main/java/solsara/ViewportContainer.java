/*
 * Paints a viewport's children. readAttributes first lets the superclass read x, y, width, height
 * and viewBox, then looks up the three marker elements. paintContent runs paintSelf, which
 * resolves the origin and size from the render hints' measure context and passes them to
 * renderInViewport. That method saves the Graphics2D transform and clip, moves to the origin, may
 * clip, and may scale the viewBox. It then renders each child against a measure context sized to
 * the viewBox, or to the viewport when there is none, and restores both saved values in a finally
 * block.
 */
package solsara;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A viewport element that paints its children: placed at (x, y), sized by width and height (100%
 * when unspecified), with the viewBox scaled into it.
 */
public abstract class ViewportContainer extends ViewportElement {
    /**
     * Set only in readAttributes from the marker-start, marker-mid and marker-end references;
     * declared nullable, so callers check before use.
     */
    @Nullable private StartMarkerElement startMarker;
    @Nullable private MidMarkerElement midMarker;
    @Nullable private EndMarkerElement endMarker;

    /**
     * ViewportElement's getVisibility returns Visible, so this is true unless a subclass overrides
     * getVisibility.
     */
    public boolean isVisible() {
        return getVisibility() == Visibility.Visible;
    }

    @Nullable
    public StartMarkerElement getStartMarker() {
        return startMarker;
    }

    @Nullable
    public MidMarkerElement getMidMarker() {
        return midMarker;
    }

    @Nullable
    public EndMarkerElement getEndMarker() {
        return endMarker;
    }

    @Override
    public void readAttributes(@NotNull ParseContext context) {
        super.readAttributes(context);
        // super.readAttributes runs first so the viewport attributes inherited from
        // ViewportElement are filled before this subclass adds its markers.
        startMarker = context.getElement(StartMarkerElement.class, context.getReference("marker-start"));
        midMarker = context.getElement(MidMarkerElement.class, context.getReference("marker-mid"));
        endMarker = context.getElement(EndMarkerElement.class, context.getReference("marker-end"));
    }

    @NotNull
    protected Point2D getViewportOrigin(@NotNull MeasureContext context) {
        // x and y are assigned only in readAttributes, so that must have run before any painting
        // or measuring.
        return new Point2D.Float(x.resolveHorizontal(context), y.resolveVertical(context));
    }

    @NotNull
    public Point2D getViewportSize(@NotNull MeasureContext context) {
        // An unspecified width or height takes the whole view size of the context: in a 200 by 100
        // view with width resolving to 50 and no height, the size is (50, 100).
        return new Point2D.Float(
                specifiedWidth.isSpecified() ? specifiedWidth.resolveHorizontal(context) : context.getViewWidth(),
                specifiedHeight.isSpecified() ? specifiedHeight.resolveVertical(context) : context.getViewHeight());
    }

    @NotNull
    protected Overflow getOverflow() {
        // With Visible, renderInViewport adds no clip; a subclass returning Hidden clips children
        // to the viewport rectangle.
        return Overflow.Visible;
    }

    public boolean needsUpdate() {
        return true;
    }

    /**
     * Paints the children in the viewport.
     */
    protected void paintSelf(@NotNull RenderHints hints, @NotNull Renderer renderer) {
        // Passing null for preserveAspectRatio is not "none", so any viewBox is scaled uniformly
        // and centred.
        renderInViewport(getContentOrigin(hints), getContentSize(hints), null, hints, renderer);
    }

    public void paintContent(@NotNull RenderHints hints, @NotNull Renderer renderer) {
        paintSelf(hints, renderer);
    }

    @NotNull
    protected Point2D getContentOrigin(@NotNull RenderHints hints) {
        return getViewportOrigin(hints.getMeasureContext());
    }

    @NotNull
    protected FloatDimension getContentSize(@NotNull RenderHints hints) {
        Point2D size = getViewportSize(hints.getMeasureContext());
        return new FloatDimension((float) size.getX(), (float) size.getY());
    }

    /**
     * Paints the children with the origin moved to the viewport, clipped when overflow is hidden,
     * and the viewBox scaled to fit, centred (preserveAspectRatio xMidYMid meet; "none" stretches).
     */
    protected void renderInViewport(@NotNull Point2D origin, @NotNull FloatDimension size,
                                    @Nullable String preserveAspectRatio, @NotNull RenderHints hints,
                                    @NotNull Renderer renderer) {
        Graphics2D g = renderer.getGraphics();
        AffineTransform oldTransform = g.getTransform();
        java.awt.Shape oldClip = g.getClip();
        try {
            // Translating first makes the clip rectangle and the centring offset below relative to
            // the viewport origin.
            g.translate(origin.getX(), origin.getY());
            if (getOverflow() == Overflow.Hidden) g.clip(new Rectangle2D.Float(0, 0, size.width, size.height));
            float viewWidth = size.width;
            float viewHeight = size.height;
            // A viewBox with zero or negative width or height is skipped, which also avoids
            // dividing by zero; children are then drawn unscaled at the viewport size.
            if (viewBox != null && viewBox.width > 0 && viewBox.height > 0) {
                double sx = size.width / viewBox.width;
                double sy = size.height / viewBox.height;
                if (!"none".equals(preserveAspectRatio)) {
                    // Example: a 200 by 100 viewport with viewBox 0 0 100 100 gives sx 2 and sy 1,
                    // so both become 1 and the content shifts right by (200 - 100) / 2 = 50 and
                    // down by 0.
                    sx = sy = Math.min(sx, sy);
                    g.translate((size.width - viewBox.width * sx) / 2, (size.height - viewBox.height * sy) / 2);
                }
                g.scale(sx, sy);
                // Applied after scaling, so the shift is in viewBox units and places viewBox.x,
                // viewBox.y at the top-left.
                g.translate(-viewBox.x, -viewBox.y);
                viewWidth = viewBox.width;
                viewHeight = viewBox.height;
            }
            // Children resolve percentage lengths against the viewBox size when one applies,
            // otherwise against the viewport size.
            RenderHints local = hints.withMeasure(hints.getMeasureContext().withSize(viewWidth, viewHeight));
            for (MarkupNode child : children()) {
                NodeRenderer.renderNode(renderer, local, child);
            }
        } finally {
            // The transform is restored before the clip because setClip reads its shape in the
            // current user space, and oldClip was taken under oldTransform.
            g.setTransform(oldTransform);
            g.setClip(oldClip);
        }
    }
}
