package com.jp.runtime.shell.internal;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ScopeUpdateScope;

/**
 * ComposerImpl with the members of the overlay code: restart and replace groups, remembered values,
 * the compound key hash, the local values, and the restart scope whose block that code sets.
 */
public final class ActiveComposer extends ComposerImpl {
    public long compoundKeyHash;

    public ActiveComposer(Composer composer) {
        super(composer);
    }

    public void startRestartGroup(int key) {
        composer.startRestartGroup(key);
    }

    public boolean changedInstance(Object value) {
        return composer.changedInstance(value);
    }

    @Override
    public boolean shouldExecute(int restarted, boolean parametersChanged) {
        boolean execute = super.shouldExecute(restarted, parametersChanged);
        compoundKeyHash = compositeKeyHash;
        return execute;
    }

    public LocalValues currentCompositionLocalMap() {
        return new LocalValues(composer.getCurrentCompositionLocalMap());
    }

    public void startReplaceGroup(int key) {
        composer.startReplaceGroup(key);
    }

    public Object rememberedValue() {
        return composer.rememberedValue();
    }

    public void updateRememberedValue(Object value) {
        composer.updateRememberedValue(value);
    }

    public RestartScope endRestartGroup() {
        ScopeUpdateScope scope = composer.endRestartGroup();
        return scope == null ? null : new RestartScope(scope);
    }
}
