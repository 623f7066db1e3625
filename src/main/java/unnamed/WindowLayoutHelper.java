/*
 * Holds window calls of API 28 and 29: one stops the system from enforcing contrast behind the
 * status and navigation bars, and the other lets the window lay out into the display cutout on the
 * short edges.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

/** Window settings of API 28 and 29: bar contrast and the display cutout. */
public final class WindowLayoutHelper {
    private WindowLayoutHelper() {
    }

    public static void disableBarContrastEnforcement(Window window) {
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }

    public static void setShortEdgesMode(Window window) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The cutout mode is changed on the fetched attributes and takes effect only when they are
        // set back on the window.
        window.setAttributes(attributes);
    }
}
