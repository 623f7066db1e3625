/*
 * A Shadow plugin container activity that, once created, turns off its open and close animations
 * and sets up an edge-to-edge window with a dark opaque background and transparent system bars.
 * onPostCreate calls the base class first, then the animation step, then the window step. SDK
 * checks choose between helper calls and legacy system UI flags.
 */
package com.jp.runtime.container;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.tencent.shadow.core.runtime.container.PluginContainerActivity;

import unnamed.ActivityTransitionHelper;
import unnamed.WindowInsetsHelper;
import unnamed.WindowLayoutHelper;

public final class JpPluginContainerActivity extends PluginContainerActivity {

    @Override
    public void onPostCreate(Bundle outState) {
        super.onPostCreate(outState);
        removeDefaultTransitionAnimation();
        configureTransparentWindow();
    }

    private void removeDefaultTransitionAnimation() {
        // From API 34 up the helpers handle both transitions, but overridePendingTransition(0, 0)
        // below still runs on every release, with 0 meaning no animation resource.
        if (Build.VERSION.SDK_INT >= 34) {
            ActivityTransitionHelper.disableOpenTransition(this);
            ActivityTransitionHelper.disableCloseTransition(this);
        }
        overridePendingTransition(0, 0);
    }

    private void configureTransparentWindow() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Window window = getWindow();
        // Zero clears the window animation style, so the window itself adds no transition.
        window.setWindowAnimations(0);
        // The status and navigation bar colors set below only take effect when the translucent
        // flags are cleared.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Opaque ARGB: alpha 0xFF, and each of red, green and blue is 0x12.
        window.setBackgroundDrawable(new ColorDrawable(0xFF121212));
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 29) {
            WindowLayoutHelper.disableBarContrastEnforcement(window);
            WindowLayoutHelper.setShortEdgesMode(window);
        }
        // API 30 and up uses the insets controller, while older releases fall back to the
        // deprecated visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsHelper.setDecorFitsSystemWindowsDisabled(window);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                WindowInsetsHelper.hideSystemBars(controller);
            }
        } else {
            // Lay the content out behind the status and navigation bars on older releases
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public String getDelegateProviderKey() {
        // The same constant is returned on every call.
        return "JP";
    }
}
