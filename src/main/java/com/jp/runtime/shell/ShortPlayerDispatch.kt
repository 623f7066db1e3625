/*
 * Bound reference to TrustedLocalWebRuntime.dispatchEvent as a two-argument CoroutineBlock:
 * invoking it with an event type and JSONObject detail forwards both, unchanged, to the runtime
 * given at construction.
 */
package com.jp.runtime.shell

import com.jp.runtime.shell.internal.CoroutineBlock
import com.jp.runtime.shell.internal.FunctionReference
import com.jp.runtime.web.TrustedLocalWebRuntime
import org.json.JSONObject

internal class ShortPlayerDispatch(receiver: TrustedLocalWebRuntime) :
    FunctionReference(
        2,
        0,
        TrustedLocalWebRuntime::class.java,
        receiver,
        "dispatchEvent",
        "dispatchEvent(Ljava/lang/String;Lorg/json/JSONObject;)V"
    ),
    CoroutineBlock<String, JSONObject, Unit> {
    override fun invoke(type: String, detail: JSONObject) {
        (this.receiver as TrustedLocalWebRuntime).dispatchEvent(type, detail)
    }
}
