package solsara;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the effects pass: filters, masks and clipping are not modelled, so the node's
 * content is painted as it is.
 */
public final class EffectsRenderer {
    private EffectsRenderer() {
    }

    public static void renderWithEffects(@NotNull ViewportContainer node, @NotNull RenderHints hints,
                                         @NotNull Renderer renderer) {
        node.paintContent(hints, renderer);
    }
}
