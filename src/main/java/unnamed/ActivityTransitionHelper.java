/*
 * Turns off an activity's open or close transition through the API 34 override, passing zero for
 * both the enter and the exit animation so that none plays.
 */
package unnamed;

import android.app.Activity;

/** Activity transition overrides of API 34. */
public final class ActivityTransitionHelper {
    private ActivityTransitionHelper() {
    }

    public static void disableOpenTransition(Activity activity) {
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0);
    }

    public static void disableCloseTransition(Activity activity) {
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
    }
}
