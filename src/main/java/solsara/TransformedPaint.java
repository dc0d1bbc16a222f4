/*
 * Wraps a Paint so that it renders through an extra AffineTransform, and reports the wrapped
 * paint's transparency unchanged.
 */
package solsara;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

import org.jetbrains.annotations.NotNull;

/**
 * A paint drawn through an extra transform, applied before the device transform.
 */
public final class TransformedPaint implements Paint {
    @NotNull private final Paint paint;
    @NotNull private final AffineTransform transform;

    public TransformedPaint(@NotNull Paint paint, @NotNull AffineTransform transform) {
        this.paint = paint;
        this.transform = transform;
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                      AffineTransform xform, RenderingHints hints) {
        // Copying xform leaves the caller's transform unmodified; after concatenation the extra
        // transform acts on user coordinates first, then xform maps them to the device.
        AffineTransform combined = new AffineTransform(xform);
        combined.concatenate(transform);
        // Bounds, color model and hints pass through as given; only the transform differs.
        return paint.createContext(cm, deviceBounds, userBounds, combined, hints);
    }

    @Override
    public int getTransparency() {
        return paint.getTransparency();
    }
}
