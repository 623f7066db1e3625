/*
 * Holds at most one pending submission. beforeSubmission creates and stores a new handle,
 * replacing any previous one without resuming it. onDismissed resumes the stored handle with Unit
 * and clears it, so a repeated dismissal does nothing.
 */
package com.jp.runtime.shell;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

public final class DanmakuEditorRelease {
    private CompletableDeferred<Unit> pending;
    
    public final CompletableDeferred<Unit> beforeSubmission() {
        final CompletableDeferred<Unit> pending = CompletableDeferredKt.CompletableDeferred((Job) null);
        return this.pending = pending;
    }
    
    public final void onDismissed() {
        final CompletableDeferred<Unit> pending = this.pending;
        if (pending != null) {
            pending.complete(Unit.INSTANCE);
        }
        this.pending = null;
    }
}
