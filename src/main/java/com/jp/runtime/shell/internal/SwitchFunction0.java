/*
 * Defers one of two drawer-item builders until invoked: kind 0 calls animatedFullscreenDrawerItem
 * with the stored function, any other kind calls resolveDrawerItem with it.
 */
package com.jp.runtime.shell.internal;

import com.jp.runtime.shell.FilmPlayerActivityKt;

public final class SwitchFunction0 implements Invokable0 {

    public final int kind;

    public final Invokable0 source;

    public SwitchFunction0(Invokable0 function0, int i) {
        this.kind = i;
        this.source = function0;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Invokable0 function0 = this.source;
        switch (i) {
            case 0:
                return FilmPlayerActivityKt.animatedFullscreenDrawerItem(function0);
            default:
                return FilmPlayerActivityKt.resolveDrawerItem(function0);
        }
    }
}
