package solsara;

/**
 * awtCode matches the java.awt.BasicStroke JOIN_ constant values.
 */
public enum LineJoin {
    Miter(0),
    Round(1),
    Bevel(2);

    private final int awtCode;

    LineJoin(int awt) {
        this.awtCode = awt;
    }

    public int awtCode() {
        return awtCode;
    }
}
