package solsara;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fills and strokes a shape element's geometry with its paint value. Markers are carried but not
 * drawn: MarkerElement is a plain declaration without content (a stand-in for marker painting).
 */
public final class ShapePainter {

    public record PaintInfo(@NotNull RenderHints hints, @NotNull Set<StyleOption> options,
                            @NotNull Stroke stroke, @Nullable PaintValue paint) {
    }

    public record ShapeData(@NotNull Shape shape, @Nullable Rectangle2D bounds) {
    }

    public record MarkerData(@NotNull ShapeElement owner, @Nullable MarkerElement start,
                             @Nullable MarkerElement mid, @Nullable MarkerElement end, boolean enabled) {
    }

    private ShapePainter() {
    }

    /**
     * Fills (when the shape is filled and has a fill paint) and strokes (when it has a stroke
     * paint), at the hints' opacity; paint-order stroke puts the stroke first.
     */
    public static void paint(@NotNull Renderer renderer, boolean filled, @NotNull RenderingHints flags,
                             @NotNull PaintInfo info, @NotNull ShapeData shape, @NotNull MarkerData markers) {
        PaintValue paint = info.paint();
        if (paint == null) return;
        Graphics2D g = renderer.getGraphics();
        Composite oldComposite = g.getComposite();
        Stroke oldStroke = g.getStroke();
        RenderingHints oldFlags = g.getRenderingHints();
        g.addRenderingHints(flags);
        if (info.hints().getOpacity() < 1) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, info.hints().getOpacity())));
        }
        boolean strokeFirst = info.options().contains(StyleOption.StrokeFirst);
        if (strokeFirst) stroke(renderer, info, shape);
        if (filled && paint.getFill() != null) {
            paint.getFill().fill(renderer, info.hints(), shape.shape(), shape.bounds());
        }
        if (!strokeFirst) stroke(renderer, info, shape);
        g.setRenderingHints(oldFlags);
        g.setStroke(oldStroke);
        g.setComposite(oldComposite);
    }

    private static void stroke(@NotNull Renderer renderer, @NotNull PaintInfo info, @NotNull ShapeData shape) {
        Paintable stroke = info.paint().getStroke();
        if (stroke != null) {
            renderer.setStroke(info.stroke());
            stroke.draw(renderer, info.hints(), shape.shape(), shape.bounds());
        }
    }
}
