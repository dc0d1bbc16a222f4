package solsara;

import org.jetbrains.annotations.NotNull;

public final class NodeRenderer {
    private NodeRenderer() {
    }

    /**
     * Paints a node that paints itself, unless it is switched off (display none, opacity 0).
     */
    public static void renderNode(@NotNull Renderer renderer, @NotNull RenderHints hints, @NotNull MarkupNode node) {
        if (node instanceof PaintValue.Activatable && !((PaintValue.Activatable) node).isActive(hints)) return;
        if (node instanceof PaintedNode) {
            ((PaintedNode) node).paintContent(hints, renderer);
        }
    }
}
