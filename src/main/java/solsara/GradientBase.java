/*
 * Holds the shared state of a gradient paint: units, spread method, transform and normalized stop
 * colors and offsets. readAttributes fills these from attributes, falling back to a gradient
 * referenced by href, and reduces the child stops to two parallel arrays. fill and draw hand the
 * renderer a lambda that builds the Paint through the subclass's buildPaint. With fewer than two
 * colors the subclass is skipped and a plain color is used.
 */
package solsara;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class GradientBase<Self extends GradientBase<Self>> extends ContainerElement implements Paintable {
	protected AffineTransform gradientTransform;
	protected GradientUnits gradientUnits;
	protected SpreadMethod spreadMethod;
	@NotNull private Color[] colors;
	private float[] offsets;

	public final float[] getOffsets() {
		return this.offsets;
	}

	@NotNull
	public final Color[] getColors() {
		return this.colors;
	}

	@Override
	public final void readAttributes(@NotNull ParseContext context) {
		super.readAttributes(context);

		// findParent returns null when href resolves to this gradient itself, so a self-reference
		// does not inherit from itself.
		GradientBase<?> parent = this.findParent(context);
		this.gradientUnits = context.getEnum("gradientUnits", (parent != null ? parent.gradientUnits : GradientUnits.ObjectBoundingBox));
		this.spreadMethod = context.getEnum("spreadMethod", (parent != null ? parent.spreadMethod : SpreadMethod.Pad));
		this.gradientTransform = context.getTransform("gradientTransform");
		if (this.gradientTransform == null && parent != null) {
			this.gradientTransform = parent.gradientTransform;
		}

		// A gradient with no stops of its own shares the parent's arrays; with no parent, an empty
		// stop list gives empty arrays.
		List<GradientStop> stops = this.childrenOfType(GradientStop.class);
		if (stops.isEmpty() && parent != null) {
			this.colors = parent.getColors();
			this.offsets = parent.getOffsets();
		} else {
			this.normalizeStops(stops);
		}
		// The parent reaches applyInherited only if it is an instance of this element's runtime
		// class; otherwise null is passed.
		this.applyInherited(context, (Self) (getClass().isInstance(parent) ? parent : null));

		// Children are cleared only after the stops' colors and offsets have been copied out.
		this.children().clear();
	}

	private void normalizeStops(@NotNull List<GradientStop> stops) {
		stops.sort((a, b) -> Float.compare(a.getOffset(), b.getOffset()));

		this.colors = new Color[stops.size()];
		this.offsets = new float[stops.size()];
		if (stops.isEmpty()) {
			return;
		}

		// 第一步：将偏移量限制在 [0, 1] 内并保证严格递增，同时记录是否存在不同的色标
		boolean hasDistinct = false;
		for (int i = 0; i < this.offsets.length; i++) {
			GradientStop stop = stops.get(i);
			// Offsets are clamped to [0, 1], and an offset not above the previous one is raised to
			// the next float after it; e.g. stops 0.2 red, 0.2 blue, 0.8 blue become 0.2, 0.2 plus
			// one ulp, 0.8.
			float offset = Math.max(0, Math.min(1, stop.getOffset()));
			Color color = stop.getColor();

			// 处理偏移量相同的情况
			if (i > 0) {
				hasDistinct = hasDistinct ||
					(offset > stops.get(i - 1).getOffset() || !color.equals(this.colors[i - 1]));
				if (offset <= this.offsets[i - 1]) {
					offset = Math.nextAfter(this.offsets[i - 1], Double.MAX_VALUE);
				}
			}

			this.offsets[i] = offset;
			this.colors[i] = color;
		}
		// Raising equal offsets at 1 can push the last one above 1. It is set back to 1, and each
		// earlier offset not below its successor is lowered by the same overshoot, walking back
		// until the order holds.
		if (this.offsets[this.offsets.length - 1] > 1.0f) {
			float nudge = this.offsets[this.offsets.length - 1] - 1.0f;
			this.offsets[this.offsets.length - 1] = 1;
			for (int i = this.offsets.length - 2; i >= 0; i--) {
				if (this.offsets[i] >= this.offsets[i + 1]) {
					this.offsets[i] -= nudge;
				} else {
					break;
				}
			}
		}
		// 所有色标都相同时退化为单一颜色
		if (!hasDistinct && this.colors.length > 0) {
			this.colors = new Color[]{this.colors[0]};
			this.offsets = new float[]{0};
			return;
		}

		int newLength = this.offsets.length;
		int offset = 0;
		boolean hasZero = false;
		boolean hasOne = false;

		// Missing ends are padded by repeating the edge colors; in the example, 0 red is added in
		// front and 1 blue at the end, giving five stops.
		if (this.offsets[0] != 0) {
			hasZero = true;
			newLength++;
			offset++;
		}
		if (this.offsets[this.offsets.length - 1] != 1) {
			hasOne = true;
			newLength++;
		}

		float[] oldOffsets = this.offsets;
		Color[] oldColors = this.colors;
		this.offsets = new float[newLength];
		this.colors = new Color[newLength];
		System.arraycopy(oldOffsets, 0, this.offsets, offset, oldOffsets.length);
		System.arraycopy(oldColors, 0, this.colors, offset, oldColors.length);

		if (hasZero) {
			this.offsets[0] = 0;
			this.colors[0] = oldColors[0];
		}
		if (hasOne) {
			this.offsets[newLength - 1] = 1;
			this.colors[newLength - 1] = oldColors[oldColors.length - 1];
		}
	}

	@Nullable
	private GradientBase<?> findParent(@NotNull ParseContext context) {
		GradientBase<?> result = context.getReferenced(GradientBase.class, context.getHref());
		return (result != this ? result : null);
	}

	protected abstract void applyInherited(@NotNull ParseContext context, @Nullable Self parent);

	@Override
	public void fill(
		@NotNull Renderer renderer,
		@NotNull RenderHints hints,
		@NotNull Shape shape,
		@Nullable Rectangle2D bounds
	) {
		// Without explicit bounds, the shape's own bounding box sizes the gradient.
		Rectangle2D box = (bounds != null ? bounds : shape.getBounds2D());
		renderer.setPaint(() -> this.createPaint(hints.getMeasureContext(), box));
		renderer.fill(shape);
	}

	@Override
	public void draw(
		@NotNull Renderer renderer,
		@NotNull RenderHints hints,
		@NotNull Shape shape,
		@Nullable Rectangle2D bounds
	) {
		Rectangle2D box = (bounds != null ? bounds : shape.getBounds2D());
		renderer.setPaint(() -> this.createPaint(hints.getMeasureContext(), box));
		renderer.draw(shape);
	}

	@NotNull
	private Paint createPaint(@NotNull MeasureContext measure, @NotNull Rectangle2D bounds) {
		Color[] colors = this.getColors();
		if (colors.length == 0) {
			return ColorPaintProvider.DEFAULT_COLOR;
		} else if (colors.length == 1) {
			return colors[0];
		}

		MeasureContext local = this.gradientUnits.deriveMeasure(measure);
		return this.buildPaint(local, bounds, this.getOffsets(), colors);
	}

	@NotNull
	protected abstract Paint buildPaint(
		@NotNull MeasureContext measure,
		@NotNull Rectangle2D bounds,
		float[] offsets,
		@NotNull Color[] colors
	);

	@NotNull
	protected final AffineTransform computeTransform(@NotNull Rectangle2D bounds) {
		// concatenate makes gradientTransform act on points before the units' view transform maps
		// them into the bounds.
		AffineTransform result = this.gradientUnits.viewTransform(bounds);
		if (this.gradientTransform != null) {
			result.concatenate(this.gradientTransform);
		}
		return result;
	}
}
