package solsara;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Painting options of a shape.
 */
public enum StyleOption {
    /** paint-order starts with stroke: the stroke is painted under the fill. */
    StrokeFirst;

    @NotNull
    public static Set<StyleOption> parse(@NotNull ParseContext context) {
        Set<StyleOption> options = EnumSet.noneOf(StyleOption.class);
        String order = context.getAttribute("paint-order");
        if (order != null && order.startsWith("stroke")) options.add(StrokeFirst);
        return options;
    }
}
