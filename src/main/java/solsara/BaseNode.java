package solsara;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the element classes: no text content, no attributes of its own.
 */
public abstract class BaseNode implements MarkupNode {

    @Override
    @Nullable
    public String getTextContent() {
        return null;
    }

    /**
     * Character data is ignored unless a subclass collects it.
     */
    @Override
    public void appendChars(char[] ch) {
    }

    @Override
    public void readAttributes(@NotNull ParseContext context) {
    }

    /**
     * An element is enabled unless display is none.
     */
    protected boolean readEnabled(@NotNull ParseContext context) {
        return !"none".equals(context.getAttribute("display"));
    }
}
