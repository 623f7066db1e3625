/*
 * Holds at most one pending submission. beforeSubmission creates and stores a new handle,
 * replacing any previous one without resuming it. onDismissed resumes the stored handle with Unit
 * and clears it, so a repeated dismissal does nothing.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.CoroutineUtils;
import com.jp.bootstrap.internal.PendingSubmission;
import com.jp.bootstrap.internal.Resumable;
import com.jp.bootstrap.internal.Unit;

public final class DanmakuEditorRelease {
    private PendingSubmission pending;
    
    public final PendingSubmission beforeSubmission() {
        final PendingSubmission pending = CoroutineUtils.newPending();
        return this.pending = pending;
    }
    
    public final void onDismissed() {
        final PendingSubmission pending = this.pending;
        if (pending != null) {
            ((Resumable)pending).resume(Unit.INSTANCE);
        }
        this.pending = null;
    }
}
