/*
 * A node that paints its content through a renderer and hands out two configurers.
 */
package solsara;

import org.jetbrains.annotations.NotNull;

public interface PaintedNode {
    void paintContent(@NotNull RenderHints hints, @NotNull Renderer renderer);

    @NotNull
    Configurer getFillConfigurer();

    @NotNull
    Configurer<ConfigTarget> getConfigurer();
}
