package solsara;

import org.jetbrains.annotations.Nullable;

/**
 * Receives a shape's clip source and stroke fill length.
 */
public interface ConfigTarget {
    void configure(@Nullable ClipSource clipSource, @Nullable FloatCompare strokeFill);
}
