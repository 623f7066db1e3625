/*
 * Wraps ShellActivity.attachContainer as a one-argument callable bound to a given activity;
 * invoking it with a FrameLayout hands that container straight to the activity's attachContainer
 * method.
 */
package com.jp.runtime.shell

import android.widget.FrameLayout
import com.jp.runtime.shell.internal.Function1
import com.jp.runtime.shell.internal.FunctionReference

internal class ContainerAttachHandler(receiver: ShellActivity) :
    FunctionReference(
        1,
        0,
        ShellActivity::class.java,
        receiver,
        "attachContainer",
        "attachContainer(Landroid/widget/FrameLayout;)V"
    ),
    Function1<FrameLayout, Unit> {
    override fun invoke(container: FrameLayout) {
        (this.receiver as ShellActivity).attachContainer(container)
    }
}
