/*
 * Wraps ShellActivity.handleNativeCommand as a one-argument callable bound to a given activity;
 * each NativeWebCommand passed to invoke is forwarded unchanged to that activity's handler.
 */
package com.jp.runtime.shell

import com.jp.runtime.shell.internal.Function1
import com.jp.runtime.shell.internal.FunctionReference
import com.jp.runtime.web.NativeWebCommand

internal class NativeCommandHandler(receiver: ShellActivity) :
    FunctionReference(
        1,
        0,
        ShellActivity::class.java,
        receiver,
        "handleNativeCommand",
        "handleNativeCommand(Lcom/jp/runtime/web/NativeWebCommand;)V"
    ),
    Function1<NativeWebCommand,Unit> {
    override fun invoke(command: NativeWebCommand) {
        (this.receiver as ShellActivity).handleNativeCommand(command)
    }
}
