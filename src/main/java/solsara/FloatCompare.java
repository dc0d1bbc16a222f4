package solsara;

import com.google.errorprone.annotations.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * An SVG length: a number and its unit, resolved to user-space pixels against a MeasureContext.
 * Percentages resolve against the view width (horizontal), the view height (vertical) or the
 * normalised diagonal (neither).
 */
@Immutable
public final class FloatCompare {
    /** No value given; resolves to NaN. */
    public static final FloatCompare UNSPECIFIED = new FloatCompare(Float.NaN, LengthUnit.PX, false);
    /** The keyword auto; resolves to NaN. */
    public static final FloatCompare AUTO = new FloatCompare(Float.NaN, LengthUnit.PX, true);
    public static final FloatCompare ZERO = new FloatCompare(0, LengthUnit.PX);

    private final float value;
    @NotNull private final LengthUnit unit;
    private final boolean auto;

    public FloatCompare(float value, @NotNull LengthUnit unit) {
        this(value, unit, false);
    }

    private FloatCompare(float value, @NotNull LengthUnit unit, boolean auto) {
        this.value = value;
        this.unit = unit;
        this.auto = auto;
    }

    public static boolean isUnset(float value) {
        return Float.isNaN(value);
    }

    public static boolean isValid(float value) {
        return Float.isFinite(value);
    }

    public boolean isSpecified() {
        return !isUnset(value);
    }

    public boolean isAuto() {
        return auto;
    }

    public boolean isZero() {
        return value == 0;
    }

    @NotNull
    public LengthUnit getUnit() {
        return unit;
    }

    public float resolve(@NotNull MeasureContext context) {
        return resolve(context, context.getDiagonal());
    }

    public float getAdjustedValue(@NotNull MeasureContext context) {
        return resolve(context);
    }

    public float resolveHorizontal(@NotNull MeasureContext context) {
        return resolve(context, context.getViewWidth());
    }

    public float resolveVertical(@NotNull MeasureContext context) {
        return resolve(context, context.getViewHeight());
    }

    public float resolveX(@NotNull MeasureContext context) {
        return resolveHorizontal(context);
    }

    public float resolveY(@NotNull MeasureContext context) {
        return resolveVertical(context);
    }

    public float toPixels(@NotNull MeasureContext context) {
        return resolveHorizontal(context);
    }

    public float toVerticalPixels(@NotNull MeasureContext context) {
        return resolveVertical(context);
    }

    private float resolve(@NotNull MeasureContext context, float percentBase) {
        switch (unit) {
            case PX: return value;
            case PERCENTAGE: return value * percentBase / 100f;
            case EM: return value * context.getEm();
            case EX: return value * context.getEx();
            default: return value * unit.inches() * context.getDefaultDpi();
        }
    }

    /**
     * Under objectBoundingBox units a percentage becomes a fraction of the box (50% gives 0.5).
     */
    @NotNull
    public FloatCompare resolve(@NotNull GradientUnits units) {
        if (units == GradientUnits.ObjectBoundingBox && unit == LengthUnit.PERCENTAGE) {
            return new FloatCompare(value / 100f, LengthUnit.PX);
        }
        return this;
    }

    /**
     * Absolute units (in, cm, mm, pt, pc) become pixels at the screen resolution; others stay.
     */
    @NotNull
    public FloatCompare toUserUnits() {
        if (unit.inches() == 0) return this;
        return new FloatCompare(value * unit.inches() * ScreenMetrics.getDpi(), LengthUnit.PX);
    }

    /**
     * This length, or the given pixel value when it is unspecified or auto.
     */
    @NotNull
    public FloatCompare orDefault(float fallback) {
        return isSpecified() ? this : new FloatCompare(fallback, LengthUnit.PX);
    }

    @NotNull
    public FloatCompare withFallback(float fallback) {
        return orDefault(fallback);
    }

    @Override
    public String toString() {
        return auto ? "auto" : value + unit.name().toLowerCase();
    }
}
