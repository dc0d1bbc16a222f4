package solsara;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PaintValueFactory {
    private PaintValueFactory() {
    }

    /**
     * Reads fill (black when absent) and stroke (none when absent). A value is none, url(#id) of a
     * paint element, or a colour.
     */
    @NotNull
    public static PaintValue create(@NotNull ParseContext context) {
        return new PaintValue(paint(context, "fill", true), paint(context, "stroke", false));
    }

    @Nullable
    private static Paintable paint(@NotNull ParseContext context, @NotNull String name, boolean byDefault) {
        String value = context.getAttribute(name);
        if (value == null ? !byDefault : value.equals("none")) return null;
        String id = context.getReference(name);
        if (id != null) return context.getElement(Paintable.class, id);
        Color color = context.getColor(name);
        return (PaintFillStyle) () -> color;
    }
}
