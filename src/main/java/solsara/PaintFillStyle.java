/*
 * Gives any Paintable with a single Paint default fill and draw methods: each sets that paint on
 * the renderer, then fills or strokes the shape, ignoring hints and bounds.
 */
package solsara;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PaintFillStyle extends Paintable {
	@NotNull
	Paint getPaint();

	@Override
	default void fill(@NotNull Renderer renderer, @NotNull RenderHints hints, @NotNull Shape shape, @Nullable Rectangle2D bounds) {
		renderer.setPaint(getPaint());
		renderer.fillShape(shape);
	}

	@Override
	default void draw(@NotNull Renderer renderer, @NotNull RenderHints hints, @NotNull Shape shape, @Nullable Rectangle2D bounds) {
		renderer.setPaint(getPaint());
		renderer.drawShape(shape);
	}
}
