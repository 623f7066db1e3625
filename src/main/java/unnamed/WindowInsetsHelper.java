/*
 * Holds window calls of API 30: one lets the window's content draw behind the system bars, and the
 * other hides those bars so that a swipe brings them back only for a while.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** Window insets settings of API 30. */
public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    public static void setDecorFitsSystemWindowsDisabled(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void hideSystemBars(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
    }
}
