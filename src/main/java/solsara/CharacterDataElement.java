package solsara;

import org.jetbrains.annotations.NotNull;

/**
 * An element whose content is character data, kept as its text content.
 */
public abstract class CharacterDataElement extends BaseNode {
    @NotNull private final StringBuilder text = new StringBuilder();

    @Override
    public final void appendChars(char[] ch) {
        appendCharacters(ch);
    }

    public void appendCharacters(char[] chunk) {
        text.append(chunk);
    }

    @Override
    @NotNull
    public String getTextContent() {
        return text.toString();
    }
}
