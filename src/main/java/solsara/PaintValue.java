package solsara;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element's fill and stroke paints; null means none.
 */
public final class PaintValue {
    /**
     * An element that carries a paint value and may be switched off.
     */
    public interface Activatable {
        boolean isActive(@NotNull RenderHints hints);

        @NotNull
        PaintValue getPaint();
    }

    @Nullable private final Paintable fill;
    @Nullable private final Paintable stroke;

    public PaintValue(@Nullable Paintable fill, @Nullable Paintable stroke) {
        this.fill = fill;
        this.stroke = stroke;
    }

    @Nullable
    public Paintable getFill() {
        return fill;
    }

    @Nullable
    public Paintable getStroke() {
        return stroke;
    }
}
