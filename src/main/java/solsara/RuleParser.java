package solsara;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Parses the character data of a style element into style rules.
 */
public interface RuleParser {
    @NotNull
    RuleApplier parseRules(@NotNull List<char[]> text);
}
