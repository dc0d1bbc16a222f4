package solsara;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * The colour with its alpha replaced by the opacity (clamped to 0..1): 0.5 gives alpha 128.
     */
    @NotNull
    public static Color withOpacity(@NotNull Color color, float opacity) {
        int alpha = Math.round(Math.max(0, Math.min(1, opacity)) * 255);
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }
}
