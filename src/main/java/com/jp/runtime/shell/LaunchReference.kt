/*
 * Adapts a LinkLauncher<String> to a Function1<String, Unit>, so invoking it with a string calls
 * that launcher's launch with the same value.
 */
package com.jp.runtime.shell

import com.jp.runtime.shell.internal.Function1
import com.jp.runtime.shell.internal.FunctionReference
import com.jp.runtime.shell.internal.LinkLauncher

internal class LaunchReference(receiver: LinkLauncher<String>) :
    FunctionReference(
        1,
        0,
        LinkLauncher::class.java,
        receiver,
        "launch",
        "launch(Ljava/lang/Object;)V"
    ),
    Function1<String, Unit> {
    /**
     * Generic type arguments are erased at runtime, so this cast cannot be checked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: String): Unit = (this.receiver as LinkLauncher<String>).launch(p1)
}
