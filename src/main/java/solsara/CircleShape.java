package solsara;

import java.awt.geom.Ellipse2D;

/**
 * A circle of centre (cx, cy) and radius r; r 0 gives an empty shape.
 */
public final class CircleShape extends ShapeWrapper<Ellipse2D> {
    public CircleShape(float cx, float cy, float r) {
        super(new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r));
    }
}
