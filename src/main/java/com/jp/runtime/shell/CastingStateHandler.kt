/*
 * Wraps ShellActivity.handleCastingState as a one-argument callable bound to a given activity, so
 * each JSONObject casting state passed to invoke reaches that activity's handler unchanged.
 */
package com.jp.runtime.shell

import com.jp.runtime.shell.internal.Function1
import com.jp.runtime.shell.internal.FunctionReference
import org.json.JSONObject

internal class CastingStateHandler(receiver: ShellActivity) :
    FunctionReference(
        1,
        0,
        ShellActivity::class.java,
        receiver,
        "handleCastingState",
        "handleCastingState(Lorg/json/JSONObject;)V"
    ),
    Function1<JSONObject, Unit> {
    override fun invoke(state: JSONObject) {
        (this.receiver as ShellActivity).handleCastingState(state)
    }
}
