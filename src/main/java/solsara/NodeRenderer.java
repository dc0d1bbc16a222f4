package solsara;

import org.jetbrains.annotations.NotNull;

public final class NodeRenderer {
    private NodeRenderer() {
    }

    /**
     * Paints a node that paints itself, unless it is switched off (display none, opacity 0). The
     * node's configurer is applied first: a stroke width it specifies is the width of the hints'
     * stroke style while the node is painted.
     */
    public static void renderNode(@NotNull Renderer renderer, @NotNull RenderHints hints, @NotNull MarkupNode node) {
        if (node instanceof PaintValue.Activatable && !((PaintValue.Activatable) node).isActive(hints)) return;
        if (node instanceof PaintedNode) {
            PaintedNode painted = (PaintedNode) node;
            StrokeStyle style = hints.getPaintStyle();
            FloatCompare inherited = style.width;
            painted.getConfigurer().configure((clipSource, strokeWidth) -> {
                if (strokeWidth != null && strokeWidth.isSpecified()) style.width = strokeWidth;
            });
            try {
                painted.paintContent(hints, renderer);
            } finally {
                style.width = inherited;
            }
        }
    }
}
