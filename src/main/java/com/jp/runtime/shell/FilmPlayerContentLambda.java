/*
 * Carries the state delegates, callbacks, preferences and context that one film player content
 * call needs. When invoked with a composition scope and a change mask, it forwards them to one of
 * two static functions. Each constructor sets kind itself: the one taking a PlayerGestureAdapter
 * sets 0 and the one taking a GestureBinding sets 1, so kind always matches the types stored in
 * adapter and extraHandler. invoke relies on that match when it casts those two fields back.
 */
package com.jp.runtime.shell;

import android.content.Context;
import android.content.SharedPreferences;

import com.jp.runtime.shell.internal.AnyFunction;
import com.jp.runtime.shell.internal.ComposeScope;
import com.jp.runtime.shell.internal.ComposeStateDelegate;
import com.jp.runtime.shell.internal.CoroutineBlock;
import com.jp.runtime.shell.internal.DrawerCardContent;
import com.jp.runtime.shell.internal.Function0;
import com.jp.runtime.shell.internal.Function1;
import com.jp.runtime.shell.internal.GestureBinding;
import com.jp.runtime.shell.internal.IntStateDelegate;

public final class FilmPlayerContentLambda implements CoroutineBlock {
    /**
     * Only the constructors set this field, and it is never passed in, so the only possible values
     * are 0 and 1.
     */
    public final int kind;
    public final PlayerSidePanel panel;
    public final String sourceId;
    public final ComposeStateDelegate controller;
    // PlayerGestureAdapter for kind 0, GestureBinding for kind 1
    public final Object adapter;
    public final Function1 handlerA;
    public final Function0 resolverA;
    public final Context context;
    public final Function1 handlerB;
    public final Function0 callbackA;
    // Function1 for kind 0, Function0 for kind 1
    public final AnyFunction extraHandler;
    public final ComposeStateDelegate stateB;
    public final DrawerCardContent factory;
    public final SharedPreferences preferences;
    /**
     * Both this flag and the preferences above are held and handed on; nothing in this class reads
     * or writes them.
     */
    public final boolean enabled;
    public final ComposeStateDelegate leftState;
    public final ComposeStateDelegate rightState;
    /**
     * The two IntStateDelegate values are passed on as is in both branches, right after leftState
     * and rightState.
     */
    public final IntStateDelegate progressA;
    public final IntStateDelegate progressB;
    public final ComposeStateDelegate bindingA;
    public final ComposeStateDelegate bindingB;
    public final ComposeStateDelegate bindingC;
    public final ComposeStateDelegate bindingD;

    /**
     * Fixes kind at 0. The parameter order matches the argument order of
     * filmPlayerContentWithAdapter, with controller before adapter and handlerA before resolverA.
     */
    public FilmPlayerContentLambda(
            PlayerSidePanel panel,
            String sourceId,
            ComposeStateDelegate controller,
            PlayerGestureAdapter adapter,
            Function1 handlerA,
            Function0 resolverA,
            Context context,
            Function1 handlerB,
            Function0 callbackA,
            Function1 extraHandler,
            ComposeStateDelegate stateB,
            DrawerCardContent factory,
            SharedPreferences preferences,
            boolean enabled,
            ComposeStateDelegate leftState,
            ComposeStateDelegate rightState,
            IntStateDelegate progressA,
            IntStateDelegate progressB,
            ComposeStateDelegate bindingA,
            ComposeStateDelegate bindingB,
            ComposeStateDelegate bindingC,
            ComposeStateDelegate bindingD) {
        this.kind = 0;
        this.panel = panel;
        this.sourceId = sourceId;
        this.controller = controller;
        this.adapter = adapter;
        this.handlerA = handlerA;
        this.resolverA = resolverA;
        this.context = context;
        this.handlerB = handlerB;
        this.callbackA = callbackA;
        this.extraHandler = extraHandler;
        this.stateB = stateB;
        this.factory = factory;
        this.preferences = preferences;
        this.enabled = enabled;
        this.leftState = leftState;
        this.rightState = rightState;
        this.progressA = progressA;
        this.progressB = progressB;
        this.bindingA = bindingA;
        this.bindingB = bindingB;
        this.bindingC = bindingC;
        this.bindingD = bindingD;
    }

    /**
     * Fixes kind at 1 and takes its arguments in a different order, with resolverA before
     * controller and callbackA before handlerA, to match filmPlayerContentWithBinding. Both
     * constructors have twenty-two parameters, many of the same type. A call site must follow the
     * right order, because same-typed neighbours such as leftState and rightState would still
     * compile if swapped.
     */
    public FilmPlayerContentLambda(
            PlayerSidePanel panel,
            String sourceId,
            Function0 resolverA,
            ComposeStateDelegate controller,
            GestureBinding binding,
            Function0 callbackA,
            Context context,
            Function1 handlerA,
            Function0 extraHandler,
            Function1 handlerB,
            ComposeStateDelegate stateB,
            DrawerCardContent factory,
            SharedPreferences preferences,
            boolean enabled,
            ComposeStateDelegate leftState,
            ComposeStateDelegate rightState,
            IntStateDelegate progressA,
            IntStateDelegate progressB,
            ComposeStateDelegate bindingA,
            ComposeStateDelegate bindingB,
            ComposeStateDelegate bindingC,
            ComposeStateDelegate bindingD) {
        this.kind = 1;
        this.panel = panel;
        this.sourceId = sourceId;
        this.resolverA = resolverA;
        this.controller = controller;
        // The GestureBinding goes into the Object-typed adapter field, so the kind 1 branch reads
        // it back with a GestureBinding cast.
        this.adapter = binding;
        this.callbackA = callbackA;
        this.context = context;
        this.handlerA = handlerA;
        this.extraHandler = extraHandler;
        this.handlerB = handlerB;
        this.stateB = stateB;
        this.factory = factory;
        this.preferences = preferences;
        this.enabled = enabled;
        this.leftState = leftState;
        this.rightState = rightState;
        this.progressA = progressA;
        this.progressB = progressB;
        this.bindingA = bindingA;
        this.bindingB = bindingB;
        this.bindingC = bindingC;
        this.bindingD = bindingD;
    }

    @Override
    public final Object invoke(Object scope, Object changed) {
        switch (kind) {
            case 0:
                return FilmPlayerActivityKt.filmPlayerContentWithAdapter(
                        panel,
                        sourceId,
                        controller,
                        (PlayerGestureAdapter) adapter,
                        handlerA,
                        resolverA,
                        context,
                        handlerB,
                        callbackA,
                        (Function1) extraHandler,
                        stateB,
                        factory,
                        preferences,
                        enabled,
                        leftState,
                        rightState,
                        progressA,
                        progressB,
                        bindingA,
                        bindingB,
                        bindingC,
                        bindingD,
                        (ComposeScope) scope,
                        (int) changed);
            // Default covers kind 1, the only other value the constructors set. It passes the same
            // twenty-two fields plus scope and changed, reordered to match this function's
            // parameter list.
            default:
                return FilmPlayerActivityKt.filmPlayerContentWithBinding(
                        panel,
                        sourceId,
                        resolverA,
                        controller,
                        (GestureBinding) adapter,
                        callbackA,
                        context,
                        handlerA,
                        (Function0) extraHandler,
                        handlerB,
                        stateB,
                        factory,
                        preferences,
                        enabled,
                        leftState,
                        rightState,
                        progressA,
                        progressB,
                        bindingA,
                        bindingB,
                        bindingC,
                        bindingD,
                        (ComposeScope) scope,
                        (int) changed);
        }
    }
}
