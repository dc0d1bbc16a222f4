/*
 * Holds a style element whose text arrives in chunks through appendCharacters. buildStyleSheet
 * hands all collected chunks to a RuleParser at once and then clears them, and getStyleSheet
 * throws NullPointerException if it is called before buildStyleSheet.
 */
package solsara;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@Categories(value = {})
@PermittedContent(characterData = true, cdata = true)
public final class StyleElement extends CharacterDataElement {

    public static final String STYLE_TAG = "style";

    private RuleApplier styleSheet;
    private final List<char[]> textChunks = new ArrayList<char[]>();

    public void buildStyleSheet(@NotNull RuleParser parser) {
        this.styleSheet = parser.parseRules(textChunks);
        textChunks.clear();
    }

    @NotNull
    public RuleApplier getStyleSheet() {
        return Objects.requireNonNull(styleSheet);
    }

    @Override
    public void appendCharacters(char[] chunk) {
        textChunks.add(chunk);
    }

    @Override
    @NotNull
    public String tagName() {
        return STYLE_TAG;
    }
}
