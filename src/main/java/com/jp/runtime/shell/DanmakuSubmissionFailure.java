/*
 * Checked exception carrying only a message about a failed danmaku submission.
 */
package com.jp.runtime.shell;

public final class DanmakuSubmissionFailure extends Exception {
    public DanmakuSubmissionFailure(final String message) {
        super(message);
    }
}
