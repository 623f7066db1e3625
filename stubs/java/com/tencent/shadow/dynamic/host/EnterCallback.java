/*
 * Stand-in for Tencent Shadow's plugin entry callback (Shadow is served by no registry here).
 */
package com.tencent.shadow.dynamic.host;

import android.view.View;

public interface EnterCallback {
    void onShowLoadingView(View view);

    void onCloseLoadingView();

    void onEnterComplete();
}
