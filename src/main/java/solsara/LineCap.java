package solsara;

/**
 * Declaration order differs from awtCode, so use awtCode() for BasicStroke, never ordinal().
 */
public enum LineCap {
    Butt(0),
    Square(2),
    Round(1);

    private final int awtCode;

    LineCap(int awt) {
        this.awtCode = awt;
    }

    public int awtCode() {
        return awtCode;
    }
}
