/*
 * Defines the title element, a descriptive element that holds character data and CDATA under the
 * tag name title.
 */
package solsara;

import org.jetbrains.annotations.NotNull;

@Categories(value = ElementCategory.Descriptive)
@PermittedContent(characterData = true, cdata = true)
public final class TitleElement extends CharacterDataElement {

    public static final String TITLE_TAG = "title";

    @Override
    @NotNull
    public String tagName() {
        return TITLE_TAG;
    }
}
