/*
 * Renders one pattern tile into an offscreen ARGB image. create sizes the image by rounding the
 * view box up and gives no tile when it has no area. render paints into that image through a new
 * Renderer: the optional node is drawn first by the supplied NodePainter, then the content
 * callback, so the content lands on top. toImage hands back the same image that render draws into,
 * so it shows every render call made so far.
 */
package solsara;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One pattern tile drawn into an offscreen image the size of its view box.
 */
public final class Tile {
    /**
     * Paints one node (NodeRenderer::renderNode).
     */
    @FunctionalInterface
    public interface NodePainter {
        void paint(@NotNull Renderer renderer, @NotNull RenderHints hints, @NotNull MarkupNode node);
    }

    @NotNull private final NodePainter painter;
    @NotNull private final RenderHints hints;
    @Nullable private final MarkupNode node;
    @NotNull private final Rectangle2D bbox;
    @NotNull private final GradientUnits contentUnits;
    @NotNull private final BufferedImage image;

    private Tile(@NotNull NodePainter painter, @NotNull RenderHints hints, @Nullable MarkupNode node,
                 @NotNull BufferedImage image, @NotNull Rectangle2D bbox, @NotNull GradientUnits contentUnits) {
        this.painter = painter;
        this.hints = hints;
        this.node = node;
        this.image = image;
        this.bbox = bbox;
        this.contentUnits = contentUnits;
    }

    /**
     * Null when the view box has no area.
     */
    @Nullable
    public static Tile create(@NotNull NodePainter painter, @NotNull RenderHints hints, @Nullable MarkupNode node,
                              @NotNull Rectangle2D.Double viewBox, @NotNull Rectangle2D bbox,
                              @NotNull GradientUnits contentUnits) {
        // Ceiling rounds fractional sizes up: a view box 10.2 wide gives an image 11 pixels wide.
        int w = (int) Math.ceil(viewBox.getWidth());
        int h = (int) Math.ceil(viewBox.getHeight());
        // A zero or negative size returns null, since BufferedImage rejects such dimensions.
        if (w <= 0 || h <= 0) return null;
        return new Tile(painter, hints, node, new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), bbox, contentUnits);
    }

    /**
     * Draws the node (when there is one) and then the content into the tile. Bounding-box content
     * units are scaled by the box size.
     */
    public void render(@NotNull Renderer renderer, @NotNull BiConsumer<Renderer, RenderHints> content) {
        Graphics2D g = image.createGraphics();
        try {
            // Copies the caller's rendering hints, such as antialiasing, so the tile is drawn with
            // the same settings.
            g.setRenderingHints(renderer.getGraphics().getRenderingHints());
            // Bounding-box units map content coordinates 0..1 onto the box: a 40-by-20 box scales
            // x by 40 and y by 20, and the node is scaled too.
            if (contentUnits == GradientUnits.ObjectBoundingBox) g.scale(bbox.getWidth(), bbox.getHeight());
            Renderer tileRenderer = new Renderer(g);
            if (node != null) painter.paint(tileRenderer, hints, node);
            content.accept(tileRenderer, hints);
        } finally {
            // Disposing in finally releases the graphics context even when painting throws.
            g.dispose();
        }
    }

    @NotNull
    public BufferedImage toImage() {
        return image;
    }
}
