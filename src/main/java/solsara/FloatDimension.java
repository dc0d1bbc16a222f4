/*
 * A Dimension2D that keeps its width and height as public float fields. Every double it receives,
 * from a Rectangle2D or through setSize, is narrowed to float.
 */
package solsara;

import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class FloatDimension extends Dimension2D {

    public float width, height;

    public FloatDimension(@NotNull Rectangle2D rect) {

        this((float) rect.getWidth(), (float) rect.getHeight());
    }

    public FloatDimension(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public void setSize(double width, double height) {
        this.width = (float) width;
        this.height = (float) height;
    }

    @Override
    public String toString() {
        return "FloatSize{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof FloatDimension)) return false;

        final FloatDimension that = (FloatDimension) obj;

        // Float.compare treats NaN as equal to itself and tells 0.0 apart from -0.0. This matches
        // the boxed Float equality behind Objects.hash in hashCode.
        return (Float.compare(that.width, width) == 0 && Float.compare(that.height, height) == 0);
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height);
    }
}
