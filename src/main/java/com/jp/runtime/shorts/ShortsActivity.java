/*
 * Full-screen host for the shorts screen: onCreate checks the launch handoff, sets the
 * media-immersive window, builds the web runtime, and reads workId, channel, category and sort
 * from the intent. Those values and a remembered finish callback go into ShortsExperience inside a
 * composable lambda, which is placed in a ComposeView. The pause, resume and destroy callbacks
 * pass the lifecycle on to the web runtime. Focus changes reapply the immersive mode.
 */
package com.jp.runtime.shorts;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.platform.ComposeView;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.lifecycle.ViewTreeViewModelStoreOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;
import com.jp.runtime.web.RuntimeLaunchHandoffKt;
import com.jp.runtime.web.RuntimeWindowKt;
import com.jp.runtime.web.RuntimeWindowMode;
import com.jp.runtime.web.TrustedLocalWebRuntime;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

/**
 * 短剧全屏独立宿主。
 */
public final class ShortsActivity extends ComponentActivity {

    public static final int $stable = 8;

    /**
     * Stays null when onCreate returns early, which is why every lifecycle callback checks it
     * first.
     */
    private TrustedLocalWebRuntime webRuntime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no active launch is found, setup stops here: no window mode, runtime or content is
        // set.
        if (!RuntimeLaunchHandoffKt.requireActiveRuntimeLaunch(this)) return;
        RuntimeWindowKt.configureRuntimeWindow(this, RuntimeWindowMode.MEDIA_IMMERSIVE);
        webRuntime = new TrustedLocalWebRuntime(
                this,
                TrustedLocalWebRuntime.Companion.identityFrom(getIntent().getExtras()),
                null,
                null
        );
        ShortsRepository repository = new ShortsRepository(Objects.requireNonNull(getApplicationContext()));
        String text = getIntent().getStringExtra("workId");
        Long parsedId;
        // 缺失、无法解析或非正数的 workId 视为未指定
        if (text == null || (parsedId = StringsKt.toLongOrNull(text)) == null || parsedId.longValue() <= 0) {
            parsedId = null;
        }
        Long workId = parsedId;
        String channel = getIntent().getStringExtra("channel");
        String category = getIntent().getStringExtra("category");
        String sort = getIntent().getStringExtra("sort");
        Function2 content = ComposableLambdaKt.composableLambdaInstance(1771439060, true, (Function2<Composer, Integer, Unit>) (h, changed) -> {
            if (h.shouldExecute((changed & 3) != 2, changed & 1)) {
                // 记住绑定到当前 Activity 的 finish 引用，Activity 变化时重建
                boolean activityChanged = h.changed(this);
                Object finish = h.rememberedValue();
                // A new function reference is created only on the first composition or when the
                // activity instance changes; otherwise the stored one is reused.
                if (activityChanged || finish == Composer.Companion.getEmpty()) {
                    finish = new ShortsActivity$onCreate$1$1$1(this);
                    h.updateRememberedValue(finish);
                }
                ShortsActivityKt.ShortsExperience(
                        repository, webRuntime, workId,
                        channel,
                        category,
                        sort,
                        (Function0) finish,
                        h, ShortsRepository.$stable << 0
                );
            } else {
                h.skipToGroupEnd();
            }
            return Unit.INSTANCE;
        });
        // An existing ComposeView in the first child slot of android.R.id.content is reused
        // and only its content is replaced, so no second host is added.
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        View exists = rootView.getChildAt(0);
        ComposeView exists2 = exists instanceof ComposeView ? (ComposeView) exists : null;
        if (exists2 != null) {
            // The existing view gets no parent composition context, the same as a newly created
            // view.
            exists2.setParentCompositionContext(null);
            exists2.setContent(content);
        } else {
            ComposeView content2 = new ComposeView(this);
            content2.setParentCompositionContext(null);
            content2.setContent(content);
            View rootView2 = getWindow().getDecorView();
            // Owners are tagged on the decor view only when none is found there yet, so a
            // ComposeView attached under it can look up the lifecycle, ViewModel store and
            // saved-state registry.
            if (ViewTreeLifecycleOwner.get(rootView2) == null) {
                rootView2.setTag(com.jp.app.R.id.view_tree_lifecycle_owner, this);
            }
            if (ViewTreeViewModelStoreOwner.get(rootView2) == null) {
                rootView2.setTag(com.jp.app.R.id.view_tree_view_model_store_owner, this);
            }
            if (ViewTreeSavedStateRegistryOwner.get(rootView2) == null) {
                rootView2.setTag(com.jp.app.R.id.view_tree_saved_state_registry_owner, this);
            }
            setContentView(content2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Called only after the content view is in place, so the visibility report follows setting
        // the Compose content.
        RuntimeLaunchHandoffKt.reportRuntimeVisibleAfterFirstFrame(this);
    }

    @Override
    public void onDestroy() {
        if (webRuntime != null) webRuntime.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The runtime is paused before the activity's own pause, and in onResume it resumes after
        // super.onResume().
        if (webRuntime != null) webRuntime.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webRuntime != null) webRuntime.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied only when focus is gained, not when it is lost.
        if (hasFocus) RuntimeWindowKt.applyRuntimeWindowMode(this, RuntimeWindowMode.MEDIA_IMMERSIVE);
    }
}
