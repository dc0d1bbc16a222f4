/*
 * Polygon shape: reuses the shared point-list handling and marks the outline closed, so the last
 * point joins back to the first.
 */
package solsara;

import org.jetbrains.annotations.NotNull;

/**
 * The <i>polygon</i> element.
 *
 */
@Category({ElementCategory.BasicShape, ElementCategory.Graphic, ElementCategory.Shape})
@Content(categories = {ElementCategory.Animation, ElementCategory.Descriptive})
public final class PolygonElement extends PolyShape {

    public static final String TAG = "polygon";

    @Override
    @NotNull
    public String tagName() {
        return TAG;
    }

    @Override
    protected boolean isClosed() {
        return true;
    }
}
// end-of-file
