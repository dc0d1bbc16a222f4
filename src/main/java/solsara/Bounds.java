package solsara;

import java.util.Objects;

/**
 * No ordering between the corners is enforced. The no-argument form is all zeros.
 */
public final class Bounds {
    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;

    public Bounds(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public Bounds() {
        this(0f, 0f, 0f, 0f);
    }

    public float getX1() {
        return x1;
    }

    public float getX2() {
        return x2;
    }

    public float getY1() {
        return y1;
    }

    public float getY2() {
        return y2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bounds)) return false;
        Bounds bounds = (Bounds) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which matches
        // the boxed hashing in hashCode.
        return Float.compare(bounds.x1, x1) == 0
                && Float.compare(bounds.x2, x2) == 0
                && Float.compare(bounds.y1, y1) == 0
                && Float.compare(bounds.y2, y2) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x1, y1, x2, y2);
    }

    @Override
    public String toString() {
        return "[" + x1 + "," + y1 + "," + x2 + "," + y2 + "]";
    }
}
