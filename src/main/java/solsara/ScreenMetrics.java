package solsara;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;

/**
 * The screen resolution used for absolute length units.
 */
public final class ScreenMetrics {
    /** CSS reference resolution, used when there is no screen. */
    private static final float DEFAULT_DPI = 96f;

    private ScreenMetrics() {
    }

    public static float getDpi() {
        if (GraphicsEnvironment.isHeadless()) return DEFAULT_DPI;
        try {
            return Toolkit.getDefaultToolkit().getScreenResolution();
        } catch (HeadlessException e) {
            return DEFAULT_DPI;
        }
    }
}
