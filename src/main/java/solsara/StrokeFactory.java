/*
 * Builds an AWT BasicStroke from a StrokeStyle by resolving its width, dash lengths and dash
 * offset against a MeasureContext. Dash lengths and the offset are also multiplied by baseLength
 * unless their unit is percentage; the width is not. The miter limit is raised to at least 1, and
 * an empty dash array gives a stroke with no dashing.
 */
package solsara;

import java.awt.BasicStroke;
import java.awt.Stroke;

import org.jetbrains.annotations.NotNull;

public final class StrokeFactory {

    private StrokeFactory() {
    }

    @NotNull
    public static Stroke createStroke(float baseLength, @NotNull MeasureContext measureContext, @NotNull StrokeStyle strokeStyle) {
        FloatCompare width = strokeStyle.width;
        LineCap cap = strokeStyle.lineCap;
        LineJoin join = strokeStyle.lineJoin;
        float miterLimit = strokeStyle.miterLimit;
        FloatCompare[] dash = strokeStyle.dashes;
        FloatCompare dashPhase = strokeStyle.dashOffset;
        assert (width != null);
        assert (cap != null);
        assert (join != null);
        assert (FloatCompare.isValid(miterLimit));
        assert (dashPhase != null);
        assert (dash != null);

        // BasicStroke throws IllegalArgumentException for a miter limit below 1 with miter joins,
        // so smaller values are clamped; the assertions above only run when assertions are
        // enabled.
        miterLimit = Math.max(1, miterLimit);

        //dash pattern
        float[] egDash = new float[dash.length];
        float dashSum = 0;
        for (int i = 0; i < egDash.length; i++) {
            // If resolve returns 0.5 for a dash whose unit is not percentage and baseLength is 10,
            // the entry becomes 5.
            float e = dash[i].resolve(measureContext);
            if (dash[i].getUnit() != LengthUnit.PERCENTAGE)
                e *= baseLength;
            dashSum += e;
            egDash[i] = e;
        }
        float e = dashPhase.resolve(measureContext);
        if (dashPhase.getUnit() != LengthUnit.PERCENTAGE)
            e *= baseLength;
        // A negative phase is shifted by whole pattern lengths: phase -2 with dashes 4 and 2 becomes
        // 4.
        if (e < 0 && dashSum > 0)
            e = e % dashSum + dashSum;
        // BasicStroke does not accept a zero-length dash array, so that case uses the constructor
        // without dashing.
        if (egDash.length == 0) {
            return new BasicStroke(width.resolve(measureContext), cap.awtCode(), join.awtCode(), miterLimit);
        } else {
            return new BasicStroke(width.resolve(measureContext), cap.awtCode(), join.awtCode(), miterLimit, egDash, e);
        }
    }
}
