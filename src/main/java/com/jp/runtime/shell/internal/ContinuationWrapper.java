/*
 * Wraps a resumable task with a separately supplied context: resuming forwards the result to the
 * delegate unchanged, while the context reported is the one given here.
 */
package com.jp.runtime.shell.internal;

public final class ContinuationWrapper implements ResumableTask, CallerFrame {

    public final ResumableTask delegate;

    public final TaskContext context;

    public ContinuationWrapper(ResumableTask delegate, TaskContext context) {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    public final CallerFrame getCallerFrame() {
        ResumableTask delegate = this.delegate;
        // The delegate is exposed as the caller frame only when it is one; otherwise null is
        // returned.
        if (delegate instanceof CallerFrame) {
            return (CallerFrame) delegate;
        }
        return null;
    }

    @Override
    public final TaskContext getContext() {
        return this.context;
    }

    @Override
    public final void resumeWith(Object result) {
        this.delegate.resumeWith(result);
    }
}
