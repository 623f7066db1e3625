/*
 * Grants one decoder recovery per reset. Error codes 4001 and 4003 always count as recoverable.
 * Any other error counts only when android.media.MediaCodec appears in the stack trace of the
 * error or of one of its causes, up to eight throwables in all. take returns true only for the
 * first recoverable error since construction or reset, and every later call returns false until
 * reset.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.FunctionAdapter;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.SequenceOps;

import java.util.Iterator;

public final class DecoderRecoveryBudget {
    private boolean used;

    private static Throwable causeOf(final Throwable error) {
        return error.getCause();
    }

    public static Throwable nextCause(final Throwable error) {
        return causeOf(error);
    }
    
    public final void reset() {
        this.used = false;
    }
    
    public final boolean take(final int errorCode, final Throwable error) {
        boolean recoverable;
        if (errorCode != 4003 && errorCode != 4001) {
            recoverable = false;
            // Look for MediaCodec frames in the first eight links of the cause chain
            search:
            for (final Iterator iterator = SequenceOps.take(SequenceOps.generateSequence(new FunctionAdapter(19), error), 8).iterator(); iterator.hasNext();) {
                final Throwable cause = (Throwable) iterator.next();
                final StackTraceElement[] stackTrace = cause.getStackTrace();
                stackTrace.getClass();
                for (final StackTraceElement stackTraceElement : stackTrace) {
                    if (ObjectUtils.equals(stackTraceElement.getClassName(), "android.media.MediaCodec")) {
                        recoverable = true;
                        break search;
                    }
                }
            }
        }
        else {
            recoverable = true;
        }
        // Two 4001 errors in a row return true and then false; a non-recoverable error never uses
        // up the budget.
        if (!this.used && recoverable) {
            this.used = true;
            return true;
        }
        return false;
    }
}
