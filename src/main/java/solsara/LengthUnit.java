package solsara;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Units of an SVG length, with the suffix written after the number.
 */
public enum LengthUnit {
    PX("px"), EM("em"), EX("ex"), IN("in"), CM("cm"), MM("mm"), PT("pt"), PC("pc"), PERCENTAGE("%");

    private final String suffix;

    LengthUnit(String suffix) {
        this.suffix = suffix;
    }

    @NotNull
    public FloatCompare valueOf(float value) {
        return new FloatCompare(value, this);
    }

    /**
     * Inches per unit for the absolute units, 0 for the others.
     */
    float inches() {
        switch (this) {
            case IN: return 1f;
            case CM: return 1f / 2.54f;
            case MM: return 1f / 25.4f;
            case PT: return 1f / 72f;
            case PC: return 1f / 6f;
            default: return 0f;
        }
    }

    /**
     * The unit written as the given suffix; an empty suffix is px, an unknown one null.
     */
    @Nullable
    static LengthUnit fromSuffix(@NotNull String suffix) {
        if (suffix.isEmpty()) return PX;
        for (LengthUnit unit : values()) {
            if (unit.suffix.equalsIgnoreCase(suffix)) return unit;
        }
        return null;
    }
}
