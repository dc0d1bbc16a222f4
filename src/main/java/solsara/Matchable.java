/*
 * Lets a value report whether it matches another, non-null value of type T.
 */
package solsara;

import org.jetbrains.annotations.NotNull;

public interface Matchable<T> {
    boolean matches(@NotNull T other);
}
