package solsara;

/**
 * The stroke properties, with the SVG initial values.
 */
public final class StrokeStyle {
    public FloatCompare width = new FloatCompare(1, LengthUnit.PX);
    public LineCap lineCap = LineCap.Butt;
    public LineJoin lineJoin = LineJoin.Miter;
    public float miterLimit = 4;
    public FloatCompare[] dashes = new FloatCompare[0];
    public FloatCompare dashOffset = FloatCompare.ZERO;
}
