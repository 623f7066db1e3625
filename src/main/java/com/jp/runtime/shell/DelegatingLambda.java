/*
 * Adapts one single-argument call to one of four static targets chosen by kind. Each target gets
 * the stored payload first and the call's value second, both cast to the types that target
 * expects, so a mismatched pair throws ClassCastException.
 */
package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.ComposeStateDelegate;
import com.jp.runtime.shell.internal.Function0;
import com.jp.runtime.shell.internal.Function1;
import com.jp.runtime.shell.internal.IntStateDelegate;
import com.jp.runtime.shell.internal.RetryEvent;
import com.jp.runtime.shell.internal.GestureEvent;

public final class DelegatingLambda implements Function1 {
    public final int kind;
    public final Object payload;

    public DelegatingLambda(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object value) {
        // Any kind other than 0, 1 or 2 falls to the default branch, so 3 and also a negative or
        // larger kind reach the gesture target.
        switch (kind) {
            case 0:
                return FilmPlayerActivityKt.onSent(
                        (ComposeStateDelegate) payload,
                        (PlayerSidePanel) value);
            case 1:
                return FilmPlayerActivityKt$NativeFilmPlayer$4$1$1$2$1$1.invoke$lambda$1(
                        (IntStateDelegate) payload,
                        (RetryEvent) value);
            case 2:
                return FilmPlayerActivityKt$PlayerErrorOverlay$1$1$1.invoke$lambda$1(
                        (Function0) payload,
                        (RetryEvent) value);
            default:
                return JpPlayerGestureChromeKt.playerGestureTouchTarget$lambda$4$lambda$3(
                        (PlayerGestureTracker) payload,
                        (GestureEvent) value);
        }
    }
}
