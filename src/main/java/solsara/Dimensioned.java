package solsara;

/**
 * A width and height either of which may be unset (NaN).
 */
public class Dimensioned {
    public float width;
    public float height;

    public Dimensioned(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public boolean hasWidth() {
        return !FloatCompare.isUnset(width);
    }

    public boolean hasHeight() {
        return !FloatCompare.isUnset(height);
    }
}
