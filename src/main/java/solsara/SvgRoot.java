/*
 * Root svg element with two modes, chosen by whether it had a parent when its attributes were
 * read. Without a parent it is invisible, its viewport origin is (0,0), and its viewport size is
 * the 50% length resolved on each axis. With a parent it defers to the viewport container. The
 * rendering flag is raised only while paintSelf routes drawing through EffectsRenderer because
 * markers exist; during that time paintContent draws through super.paintSelf, and outside it a
 * parentless root reports no markers.
 */
package solsara;

import java.awt.Point;
import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ElementCategories(categories = {ElementCategory.Container, ElementCategory.Structural})
@PermittedContent(elements = {
        AnchorElement.class,
        StartMarkerElement.class,
        MidMarkerElement.class,
        ImageElement.class,
        EndMarkerElement.class,
        MarkerElement.class,
        PatternElement.class,
        StyleElement.class,
        TextElement.class,
        ViewElement.class
}, categories = {
        ElementCategory.Animation,
        ElementCategory.Descriptive,
        ElementCategory.Shape,
        ElementCategory.Structural,
        ElementCategory.Gradient,
})
public final class SvgRoot extends ViewportContainer {
    public static final String TAG_NAME = "svg";

    // A 50% length, resolved horizontally and vertically for the viewport size of a parentless
    // root.
    @NotNull
    private static final FloatCompare defaultSize =
            LengthUnit.PERCENTAGE.valueOf(50f);

    // Fallback sizes used by computeSize when neither a specified size nor a viewBox supplies one.
    private static final float defaultWidth = 300;
    private static final float defaultHeight = 150;
    private boolean hasNoSource;
    private boolean rendering;

    @Override
    @NotNull
    public String tagName() {
        return TAG_NAME;
    }

    // A parentless root counts as a placeholder except while it is rendering.
    public boolean isPlaceholder() {
        return hasNoSource && !rendering;
    }

    @Override
    public boolean isVisible() {
        return !hasNoSource;
    }

    @Override
    @Nullable
    public StartMarkerElement getStartMarker() {
        return isPlaceholder() ? null : super.getStartMarker();
    }

    @Override
    @Nullable
    public EndMarkerElement getEndMarker() {
        return isPlaceholder() ? null : super.getEndMarker();
    }

    @Override
    @Nullable
    public MidMarkerElement getMidMarker() {
        return isPlaceholder() ? null : super.getMidMarker();
    }

    @Override
    public void readAttributes(@NotNull ParseContext context) {
        // Set before super.readAttributes, so the mode is fixed from the start of attribute
        // reading.
        hasNoSource = context.getParent() == null;
        super.readAttributes(context);
    }

    @Override
    @NotNull
    protected Point2D getViewportOrigin(@NotNull MeasureContext context) {
        return hasNoSource
                ? new Point(0, 0)
                : super.getViewportOrigin(context);
    }

    @Override
    @NotNull
    public Point2D getViewportSize(@NotNull MeasureContext context) {
        return hasNoSource
                ? new Point2D.Float(defaultSize.resolveHorizontal(context),
                defaultSize.resolveVertical(context))
                : super.getViewportSize(context);
    }

    @Override
    @NotNull
    protected Overflow getOverflow() {
        return Overflow.Hidden;
    }

    @NotNull
    public FloatDimension computeSize(float width, float height) {
        // Percentages resolve against a 100 x 100 reference, with the given width and height
        // passed into the context.
        MeasureContext context = MeasureContext.fromElement(
                new FloatDimension(100, 100),
                width, height);

        // A specified width or height wins. Otherwise the viewBox size is used, and otherwise 300
        // x 150. For example, with no width and a viewBox 40 wide, the width is 40.
        return new FloatDimension(
                specifiedWidth.withFallback(viewBox != null
                        ? viewBox.width
                        : defaultWidth)
                        .resolveHorizontal(context),
                specifiedHeight.withFallback(viewBox != null
                        ? viewBox.height
                        : defaultHeight)
                        .resolveVertical(context));
    }

    @Override
    public boolean needsUpdate() {
        // Only a parentless root that is currently rendering reports that no update is needed.
        return !hasNoSource || !rendering;
    }

    @Override
    protected void paintSelf(@NotNull RenderHints hints, @NotNull Renderer renderer) {
        // The super getters are used so that this class's placeholder check does not hide the
        // markers here.
        boolean hasMarkers = super.getEndMarker() != null
                || super.getMidMarker() != null
                || super.getStartMarker() != null;

        if (hasMarkers) {
            rendering = true;
            EffectsRenderer.renderWithEffects(this, hints, renderer);
            rendering = false;
        } else {
            super.paintSelf(hints, renderer);
        }
    }

    @Override
    public void paintContent(@NotNull RenderHints hints, @NotNull Renderer renderer) {
        // While rendering, content is drawn with the container's own paintSelf instead of through
        // the viewport.
        if (rendering) {
            super.paintSelf(hints, renderer);
            return;
        }

        // Otherwise content is placed in the viewport at the content origin and size.
        renderInViewport(getContentOrigin(hints), getContentSize(hints), null, hints, renderer);
    }

}
