package solsara;

import org.jetbrains.annotations.NotNull;

/**
 * A shape source that can also tell its length (the perimeter, or a line's length).
 */
public interface Measurable extends ShapeSource {
    double getLength(@NotNull MeasureContext context);
}
