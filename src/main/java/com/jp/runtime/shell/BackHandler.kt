/*
 * Wraps ShellActivity.handleBack as a zero-argument callable bound to one activity, so invoking it
 * runs that activity's back handling.
 */
package com.jp.runtime.shell

import com.jp.runtime.shell.internal.Function0
import com.jp.runtime.shell.internal.FunctionReference

internal class BackHandler(receiver: ShellActivity) :
    FunctionReference(
        0,
        0,
        ShellActivity::class.java,
        receiver,
        "handleBack",
        "handleBack()V"
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as ShellActivity).handleBack()
    }
}
