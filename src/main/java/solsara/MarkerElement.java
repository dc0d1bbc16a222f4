package solsara;

import org.jetbrains.annotations.NotNull;

/**
 * The marker element, referenced by marker, marker-start, marker-mid and marker-end. Its content
 * is not modelled.
 */
public class MarkerElement extends BaseNode {
    public static final String TAG = "marker";

    @Override
    @NotNull
    public String tagName() {
        return TAG;
    }
}
