/*
 * Straight-line shape whose two endpoints are lengths resolved against a measure context,
 * horizontally for x and vertically for y. It is never filled. One Line2D is reused: computeShape
 * and getBounds refresh it only when dynamic is true and otherwise return the geometry from the
 * last refresh. getLength always resolves the endpoints again.
 */
package solsara;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

public final
class LineShape implements Measurable {
    /**
     * This shared line is returned directly by computeShape, so callers see it change on the next
     * dynamic call. It stays at (0,0)-(0,0) until its first refresh.
     */
    @NotNull
    private final Line2D.Float line =
            new Line2D.Float();

    private final FloatCompare x1;
    private final FloatCompare y1;
    private final FloatCompare x2;
    private final FloatCompare y2;

    public LineShape(
            @NotNull FloatCompare x1,
            @NotNull FloatCompare y1,
            @NotNull FloatCompare x2,
            @NotNull FloatCompare y2
    ) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public boolean isFilled() {
        return false;
    }

    private void updateLine(@NotNull MeasureContext context) {
        line.setLine(x1.resolveHorizontal(context),
                y1.resolveVertical(context),
                x2.resolveHorizontal(context),
                y2.resolveVertical(context));
    }

    @Override
    @NotNull
    public Shape computeShape(@NotNull RenderHints hints, boolean dynamic) {
        if (dynamic) {
            updateLine(hints.getMeasureContext());
        }

        return line;
    }

    @Override
    @NotNull
    public Rectangle2D getBounds(@NotNull RenderHints hints, boolean dynamic) {
        if (dynamic) {
            updateLine(hints.getMeasureContext());
        }

        return line.getBounds2D();
    }

    @Override
    public double getLength(@NotNull MeasureContext context) {
        float x1 = this.x1.resolveHorizontal(context);
        float y1 = this.y1.resolveVertical(context);
        float x2 = this.x2.resolveHorizontal(context);
        float y2 = this.y2.resolveVertical(context);

        // The length comes from freshly resolved endpoints and does not touch the cached line.
        return ShapeMath.distance(x1, y1, x2, y2);
    }

}
