package solsara;

import java.awt.geom.Path2D;

import org.jetbrains.annotations.NotNull;

/**
 * Line segment that moves only vertically, by a fixed offset.
 */
final class OffsetLineSegment extends EdgeRenderer {
    private final float offset;

    public OffsetLineSegment(boolean isAbsolute, float offset) {
        super(isAbsolute, 2);
        this.offset = offset;
    }

    @Override
    public void buildPath(@NotNull Path2D path, @NotNull PathBuilder builder) {
        final float xOffset = builder.point.x;
        // When isEnabled() is false, the line ends at y = offset itself rather than offset below
        // the current point.
        final float yOffset = isEnabled() ? builder.point.y : 0;
        path.lineTo(xOffset, yOffset + offset);
        // Current and last point both move to the segment's end, so the next segment starts here.
        builder.setPoint(path.getCurrentPoint());
        builder.setLastPoint(path.getCurrentPoint());
    }

    @Override
    public String toString() {
        return "V " + offset;
    }
}
