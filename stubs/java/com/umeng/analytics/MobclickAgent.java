/*
 * Stand-in for the Umeng analytics SDK's event agent (not served by any registry here). An
 * analytics service is not rebuilt: page transitions are sent nowhere.
 */
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {
    public enum PageMode {
        AUTO,
        MANUAL
    }

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
