package solsara;

import org.jetbrains.annotations.NotNull;

/**
 * Applies settings to a target.
 */
@FunctionalInterface
public interface Configurer<T> {
    void configure(@NotNull T target);
}
