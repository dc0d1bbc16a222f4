/*
 * Polyline shape: shares the point-list handling, keeps the outline open so the last point is not
 * joined to the first, and reports that it has markers.
 */
package solsara;

import org.jetbrains.annotations.NotNull;

/**
 * The <i>polyline</i> element.
 *
 */
@Category({ElementCategory.BasicShape, ElementCategory.Graphic, ElementCategory.Shape})
@Content(categories = {ElementCategory.Animation, ElementCategory.Descriptive})
public final class PolylineElement extends PolyShape {

    public static final String TAG = "polyline";

    @Override
    @NotNull
    public String tagName() {
        return TAG;
    }

    @Override
    protected boolean isClosed() {
        return false;
    }

    @Override
    protected boolean hasMarkers() {
        return true;
    }

}
// end-of-file
