/*
 * Contract for a markup element: its tag name, its optional text, reading its attributes from a
 * parse context, and receiving character data.
 */
package solsara;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MarkupNode {
    @NotNull
    String tagName();

    @Nullable
    String getTextContent();

    void readAttributes(@NotNull ParseContext context);

    void appendChars(char[] ch);
}
