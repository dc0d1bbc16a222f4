/*
 * Stores an enabled flag and a paint value that subclasses read from parse attributes. The element
 * counts as active only when it is enabled and the render hints give an opacity above zero.
 */
package solsara;

import org.jetbrains.annotations.MustBeInvokedByOverriders;
import org.jetbrains.annotations.NotNull;

/**
 * Base for elements that carry a paint value and can be switched off.
 *
 */
public abstract class BaseRenderable extends BaseNode implements PaintValue.Activatable, Attributed {

    private boolean enabled;

    private PaintValue paint;

    @Override
    public boolean isActive(@NotNull RenderHints hints) {
        // An opacity of exactly zero makes the element inactive even when it is enabled.
        return enabled && hints.getOpacity() > 0.0F;
    }

    @Override
    @NotNull
    public PaintValue getPaint() {
        return paint;
    }

    @Override
    @MustBeInvokedByOverriders
    public void readAttributes(@NotNull ParseContext context) {
        super.readAttributes(context);

        this.enabled = readEnabled(context);
        this.paint = PaintValueFactory.create(context);
    }

}
// end-of-file
