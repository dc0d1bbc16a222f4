package solsara;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

public final class ShapeMath {
    /** Largest distance of the flattened outline from the curve, in user units. */
    private static final double FLATNESS = 0.1;

    private ShapeMath() {
    }

    /**
     * The rectangle grown by half the stroke width on every side.
     */
    @NotNull
    public static Rectangle2D grow(@NotNull Rectangle2D r, float strokeWidth) {
        double h = strokeWidth / 2.0;
        return new Rectangle2D.Double(r.getX() - h, r.getY() - h, r.getWidth() + strokeWidth, r.getHeight() + strokeWidth);
    }

    public static double distance(float x1, float y1, float x2, float y2) {
        return Point2D.distance(x1, y1, x2, y2);
    }

    /**
     * Length of the outline, summed over the flattened path; a close adds the way back.
     */
    public static double perimeter(@NotNull Shape shape) {
        double[] c = new double[6];
        double length = 0, startX = 0, startY = 0, x = 0, y = 0;
        for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    startX = x = c[0];
                    startY = y = c[1];
                    break;
                case PathIterator.SEG_LINETO:
                    length += Point2D.distance(x, y, c[0], c[1]);
                    x = c[0];
                    y = c[1];
                    break;
                default: // SEG_CLOSE; a flattening iterator gives no curves
                    length += Point2D.distance(x, y, startX, startY);
                    x = startX;
                    y = startY;
            }
        }
        return length;
    }
}
