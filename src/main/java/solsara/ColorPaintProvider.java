/*
 * Resolves an id in a ParseContext to a Color or a Paintable, either possibly null; only paintFor
 * accepts a null id.
 */
package solsara;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ColorPaintProvider {
	Color DEFAULT_COLOR = Color.BLACK;

	@Nullable
	Color colorFor(@NotNull String id, @NotNull ParseContext context);

	@Nullable
	Paintable paintFor(@Nullable String id, @NotNull ParseContext context);
}
