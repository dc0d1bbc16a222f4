/*
 * Splits the style attribute on semicolons and each piece at its first colon into a trimmed name
 * and value.
 */
package solsara;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The declarations of an element's style attribute ("fill: red; stroke: blue") by property.
 */
public record ElementStyle(@NotNull Map<String, String> properties) {

    @NotNull
    public static ElementStyle parse(@NotNull ParseContext context) {
        Map<String, String> properties = new LinkedHashMap<>();
        String style = context.getAttribute("style");
        if (style != null) {
            for (String declaration : style.split(";")) {
                int colon = declaration.indexOf(':');
                // A piece with no colon, or with nothing before the colon, is dropped. A repeated
                // name replaces the earlier value but keeps its first position in the map.
                if (colon > 0) {
                    properties.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                }
            }
        }
        return new ElementStyle(properties);
    }
}
