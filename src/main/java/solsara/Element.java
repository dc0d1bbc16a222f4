package solsara;

import java.awt.geom.Point2D;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element with a size, an origin and child nodes it renders into a viewport.
 */
public abstract class Element extends BaseNode {
    /** Null while the element has no children of its own. */
    @Nullable protected List<MarkupNode> children;
    @Nullable protected ElementStyle styleSource;

    @NotNull
    protected abstract Point2D getOrigin(@NotNull MeasureContext context);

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

    @NotNull
    public abstract FloatDimension getSize(@NotNull RenderHints hints);

    public boolean isContainer() {
        return false;
    }

    public boolean isVisible() {
        return getVisibility() == Visibility.Visible;
    }

    /**
     * Renders the nodes in a viewport of the given size, which percentages resolve against.
     */
    protected void renderChildren(@NotNull FloatDimension size, @Nullable List<MarkupNode> nodes,
                                  @NotNull RenderHints hints, @NotNull Renderer renderer) {
        if (nodes == null) return;
        RenderHints local = hints.withMeasure(hints.getMeasureContext().withSize(size.width, size.height));
        for (MarkupNode node : nodes) {
            NodeRenderer.renderNode(renderer, local, node);
        }
    }
}
