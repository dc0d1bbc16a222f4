package solsara;

import org.jetbrains.annotations.NotNull;

/**
 * A shape's fill-rule, handed on to the render hints.
 */
public final class FillSettings implements Configurer<RenderHints> {
    @NotNull private final FillRule fillRule;

    private FillSettings(@NotNull FillRule fillRule) {
        this.fillRule = fillRule;
    }

    @NotNull
    public static FillSettings parse(@NotNull ParseContext context) {
        // The attribute values are nonzero and evenodd.
        String rule = context.getAttribute("fill-rule");
        return new FillSettings("evenodd".equals(rule) ? FillRule.EvenOdd : FillRule.NonZero);
    }

    @Override
    public void configure(@NotNull RenderHints hints) {
        hints.setFillRule(fillRule);
    }
}
