package solsara;

import java.awt.geom.Path2D;

/**
 * The fill-rule values with their java.awt.geom winding rule.
 */
public enum FillRule {
    NonZero(Path2D.WIND_NON_ZERO),
    EvenOdd(Path2D.WIND_EVEN_ODD);

    public final int awtWindingRule;

    FillRule(int awtWindingRule) {
        this.awtWindingRule = awtWindingRule;
    }
}
