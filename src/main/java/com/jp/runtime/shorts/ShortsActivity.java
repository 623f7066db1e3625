package com.jp.runtime.shorts;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.jp.runtime.shorts.internal.ComposableLambda;
import com.jp.runtime.shorts.internal.ComposeContentDefaults;
import com.jp.runtime.shorts.internal.ComposeHostView;
import com.jp.runtime.shorts.internal.ComposerImpl;
import com.jp.runtime.shorts.internal.ComposerSlots;
import com.jp.runtime.shorts.internal.Function0;
import com.jp.runtime.shorts.internal.HostComponentActivity;
import com.jp.runtime.shorts.internal.LifecycleOwnerLookup;
import com.jp.runtime.shorts.internal.NumberParsing;
import com.jp.runtime.shorts.internal.ReflectedFunction;
import com.jp.runtime.shorts.internal.SavedStateRegistryOwnerLookup;
import com.jp.runtime.shorts.internal.Unit;
import com.jp.runtime.shorts.internal.ViewModelStoreOwnerLookup;
import com.jp.runtime.web.RuntimeLaunchHandoffKt;
import com.jp.runtime.web.RuntimeWindowKt;
import com.jp.runtime.web.RuntimeWindowMode;
import com.jp.runtime.web.TrustedLocalWebRuntime;

import java.util.Objects;

/**
 * 短剧全屏独立宿主。
 */
public final class ShortsActivity extends HostComponentActivity {

    public static final int $stable = 8;

    private TrustedLocalWebRuntime webRuntime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any setup when there is no active launch handoff. webRuntime then stays
        // null, which is why every lifecycle callback below checks it.
        if (!RuntimeLaunchHandoffKt.requireActiveRuntimeLaunch(this)) return;
        RuntimeWindowKt.configureRuntimeWindow(this, RuntimeWindowMode.MEDIA_IMMERSIVE);
        webRuntime = new TrustedLocalWebRuntime(
                this,
                TrustedLocalWebRuntime.Companion.identityFrom(getIntent().getExtras()),
                null,
                null, 12, null
        );
        ShortsRepository repository = new ShortsRepository(Objects.requireNonNull(getApplicationContext()));
        String text = getIntent().getStringExtra("workId");
        Long parsedId;
        // 缺失、无法解析或非正数的 workId 视为未指定
        if (text == null || (parsedId = NumberParsing.toLongOrNull(text)) == null || parsedId.longValue() <= 0) {
            parsedId = null;
        }
        // parsedId is reassigned above, so it cannot be captured by the lambda. This final copy
        // can.
        Long workId = parsedId;
        // channel, category and sort may each be null and are passed on unchanged.
        String channel = getIntent().getStringExtra("channel");
        String category = getIntent().getStringExtra("category");
        String sort = getIntent().getStringExtra("sort");
        // This body runs on every recomposition, so per-instance objects are kept in remembered
        // slots rather than created inline.
        ComposableLambda content = new ComposableLambda(1771439060, (composerArg, changedArg) -> {
            int changed = (Integer) changedArg;
            ComposerImpl h = (ComposerImpl) composerArg;
            if (h.shouldExecute(changed & 1, (changed & 3) != 2)) {
                // 记住绑定到当前 Activity 的 finish 引用，Activity 变化时重建
                boolean activityChanged = h.changed(this);
                Object finish = h.rememberedValue();
                if (activityChanged || finish == ComposerSlots.EMPTY) {
                    finish = new ShortsActivity$onCreate$1$1$1(this);
                    h.updateRememberedValue(finish);
                }
                // workId is null for a missing, unparseable or non-positive extra, such as "0",
                // "-3" or "abc".
                ShortsActivityKt.ShortsExperience(
                        repository, webRuntime, workId,
                        channel,
                        category,
                        sort,
                        (Function0) (ReflectedFunction) finish,
                        h, ShortsRepository.$stable << 0
                );
            } else {
                h.skipToGroupEnd();
            }
            return Unit.INSTANCE;
        }, true);
        // An existing ComposeHostView in the first child slot of android.R.id.content is reused
        // and only its content is replaced, so no second host is added.
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        View exists = rootView.getChildAt(0);
        ComposeHostView exists2 = exists instanceof ComposeHostView ? (ComposeHostView) exists : null;
        if (exists2 != null) {
            exists2.setParentCompositionContext(null);
            exists2.setContent(content);
        } else {
            ComposeHostView content2 = new ComposeHostView(this);
            content2.setParentCompositionContext(null);
            content2.setContent(content);
            View rootView2 = getWindow().getDecorView();
            // Each owner tag is set on the decor view only when none is found, so an owner already
            // installed is never overwritten.
            if (LifecycleOwnerLookup.find(rootView2) == null) {
                rootView2.setTag(com.jp.app.R.id.view_tree_lifecycle_owner, this);
            }
            if (ViewModelStoreOwnerLookup.find(rootView2) == null) {
                rootView2.setTag(com.jp.app.R.id.view_tree_view_model_store_owner, this);
            }
            if (SavedStateRegistryOwnerLookup.find(rootView2) == null) {
                rootView2.setTag(com.jp.app.R.id.view_tree_saved_state_registry_owner, this);
            }
            // The host is attached only after its content and the view-tree owners are in place.
            setContentView(content2, ComposeContentDefaults.LAYOUT_PARAMS);
        }
        // Called last, after the content has been set on the host.
        RuntimeLaunchHandoffKt.reportRuntimeVisibleAfterFirstFrame(this);
    }

    @Override
    public void onDestroy() {
        // The runtime is destroyed before the activity's own teardown.
        if (webRuntime != null) webRuntime.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The runtime is paused before super.onPause. onResume below reverses this order.
        if (webRuntime != null) webRuntime.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The runtime resumes only after super.onResume has run.
        if (webRuntime != null) webRuntime.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again each time focus returns, not only once in onCreate.
        if (hasFocus) RuntimeWindowKt.applyRuntimeWindowMode(this, RuntimeWindowMode.MEDIA_IMMERSIVE);
    }
}
