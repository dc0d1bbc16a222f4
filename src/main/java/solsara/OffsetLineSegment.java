/*
 * Adds a straight line to the builder's end point, shifted vertically by a fixed offset, and makes
 * the new point both current and control point.
 */
package solsara;

import java.awt.geom.Path2D;

import org.jetbrains.annotations.NotNull;

final class OffsetLineSegment extends EdgeRenderer {
    private final float offset;

    public OffsetLineSegment(boolean isAbsolute, float offset) {
        super(isAbsolute, 2);
        this.offset = offset;
    }

    @Override
    public void buildPath(@NotNull Path2D path, @NotNull PathContext builder) {
        final float xOffset = builder.endPoint.x;
        // When not enabled, the end point's y is ignored and the line goes to y = offset.
        final float yOffset = isEnabled() ? builder.endPoint.y : 0;
        path.lineTo(xOffset, yOffset + offset);
        builder.setCurrentPoint(path.getCurrentPoint());
        builder.setControlPoint(path.getCurrentPoint());
    }

    @Override
    public String toString() {
        return "V " + offset;
    }
}
