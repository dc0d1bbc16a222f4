/*
 * Holds an immutable measuring context of view width and height plus em and ex sizes. Derived
 * contexts come from withSize and resolve, which copy unchanged values forward instead of mutating
 * this one.
 */
package solsara;

import com.google.errorprone.annotations.Immutable;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Immutable
public final class MeasureContext {
    private final float viewWidth;
    private final float viewHeight;
    private final float emSize;
    private final float exSize;

    public MeasureContext(final float vw, final float vh, final float ems, final float exs) {
        viewWidth = vw;
        viewHeight = vh;
        emSize = ems;
        exSize = exs;
    }

    @NotNull
    public static MeasureContext fromElement(@NotNull final FloatDimension e, final float ems, final float exs) {
        return new MeasureContext(e.width, e.height, ems, exs);
    }

    @NotNull
    public MeasureContext withSize(final float vw, final float vh) {
        return new MeasureContext(vw, vh, emSize, exSize);
    }

    /**
     * Returns this same instance when no element is given and both sizes are unset. Otherwise an
     * element supplies only the dimensions it has, and an unset em or ex keeps the current value.
     */
    @NotNull
    public MeasureContext resolve(@Nullable final Dimensioned e, final float ems, final float exs) {
        if (e == null && FloatCompare.isUnset(ems) && FloatCompare.isUnset(exs)) return this;
        float vw = viewWidth;
        float vh = viewHeight;
        if (e != null) {
            if (e.hasWidth()) vw = e.width;
            if (e.hasHeight()) vh = e.height;
        }
        final float rems = FloatCompare.isUnset(ems) ? emSize : ems;
        final float rexs = FloatCompare.isUnset(exs) ? exSize : exs;
        return new MeasureContext(vw, vh, rems, rexs);
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public float getDiagonal() {
        // Root mean square of width and height: a 300 by 400 view gives sqrt(125000), about
        // 353.55.
        return (float) Math.sqrt((viewWidth * viewWidth + viewHeight * viewHeight) / 2f);
    }

    public float getEm() {
        return emSize;
    }

    public float getDefaultDpi() {
        // Reads the static screen DPI, not any value stored in this context.
        return ScreenMetrics.getDpi();
    }

    public float getEx() {
        return exSize;
    }

    @Override
    public String toString() {
        return "MeasureContext{" +
                "vw=" + viewWidth +
                ", vh=" + viewHeight +
                ", em=" + emSize +
                ", ex=" + exSize +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof MeasureContext)) return false;
        final MeasureContext that = (MeasureContext) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the boxed hashes from Objects.hash.
        return Float.compare(that.viewWidth, viewWidth) == 0 &&
                Float.compare(that.viewHeight, viewHeight) == 0 &&
                Float.compare(that.emSize, emSize) == 0 &&
                Float.compare(that.exSize, exSize) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(viewWidth, viewHeight, emSize, exSize);
    }
}
