package solsara;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AttributeParsers {
    private AttributeParsers() {
    }

    /**
     * The element clip-path="url(#id)" refers to, or null.
     */
    @Nullable
    public static ClipSource parseClipSource(@NotNull ParseContext context) {
        return context.getElement(ClipSource.class, context.getReference("clip-path"));
    }

    /**
     * The stroke-width length, UNSPECIFIED when absent.
     */
    @NotNull
    public static FloatCompare parseStrokeFill(@NotNull ParseContext context) {
        return context.getLength("stroke-width", FloatCompare.UNSPECIFIED);
    }
}
