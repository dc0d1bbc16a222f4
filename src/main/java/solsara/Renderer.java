/*
 * Wraps one Graphics2D. A Paint given to setPaint is applied at once, while a supplier is only
 * stored and is called by the next fill or draw, then cleared. The alias methods all route to fill
 * or draw, so they handle the stored supplier the same way.
 */
package solsara;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fills and strokes shapes on a Graphics2D. A paint handed over as a supplier is created only when
 * the next shape is drawn.
 */
public final class Renderer {
    @NotNull private final Graphics2D graphics;
    /**
     * Null when no deferred paint is waiting.
     */
    @Nullable private Supplier<Paint> pendingPaint;

    public Renderer(@NotNull Graphics2D graphics) {
        this.graphics = graphics;
    }

    @NotNull
    public Graphics2D getGraphics() {
        return graphics;
    }

    public void setPaint(@NotNull Paint paint) {
        // Dropping the waiting supplier keeps it from replacing this paint at the next draw.
        pendingPaint = null;
        graphics.setPaint(paint);
    }

    public void setPaint(@NotNull Supplier<Paint> paint) {
        pendingPaint = paint;
    }

    public void setStroke(@NotNull Stroke stroke) {
        graphics.setStroke(stroke);
    }

    private void applyPendingPaint() {
        if (pendingPaint != null) {
            graphics.setPaint(pendingPaint.get());
            // Cleared so that later shapes keep the paint already set instead of calling the
            // supplier again.
            pendingPaint = null;
        }
    }

    public void fill(@NotNull Shape shape) {
        applyPendingPaint();
        graphics.fill(shape);
    }

    public void fillShape(@NotNull Shape shape) {
        fill(shape);
    }

    public void draw(@NotNull Shape shape) {
        applyPendingPaint();
        graphics.draw(shape);
    }

    public void drawShape(@NotNull Shape shape) {
        draw(shape);
    }

    public void strokeShape(@NotNull Shape shape) {
        draw(shape);
    }
}
