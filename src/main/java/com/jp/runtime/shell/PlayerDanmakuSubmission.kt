/*
 * Sends a danmaku body through the installed sender and suspends until a reply carrying the same
 * requestId is handed to complete. Each send makes a fresh random requestId, registers a waiting
 * result in pending under it, tags the body, sends it and waits up to 120 seconds. complete finds
 * the waiting result by the reply's requestId and resolves it. close drops the sender and cancels
 * every waiting result, so later sends fail at once until a new sender is set.
 */
package com.jp.runtime.shell

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.UUID

/**
 * 播放器页的弹幕发送：经 [sender] 把 body 发出去，再按 requestId 等 [complete] 送回的结果。
 * 没有 [sender] 时不转发。
 * */
object PlayerDanmakuSubmission {
    var sender: ((JSONObject) -> Unit)? = null
    private val pending: MutableMap<String, CompletableDeferred<JSONObject>> = LinkedHashMap()

    /** 发送弹幕 body；没有 [sender]、超时或回复不是 ok 时抛异常。 */
    suspend fun send(body: JSONObject) {
        withContext(Dispatchers.IO) {
            val send = sender ?: error("请返回影片页后重试")
            val requestId = UUID.randomUUID().toString()
            val result = CompletableDeferred<JSONObject>()
            // The result is registered before sending, so a reply that arrives quickly still finds
            // it.
            synchronized(pending) { PlayerDanmakuSubmission.pending[requestId] = result }
            try {
                // 把 requestId 写进 body，回复按它对上
                body.put("requestId", requestId)
                send.invoke(body)
                // 最多等 120 秒
                val reply = withTimeout(120_000L) { result.await() }
                // A reply without ok set to true becomes a DanmakuSubmissionFailure carrying the
                // reply's message.
                if (!reply.optBoolean("ok", false)) throw DanmakuSubmissionFailure(reply.optString("message", ""))
            } finally {
                // The entry is removed on success, timeout or failure alike, so a late reply is
                // simply ignored by complete.
                synchronized(pending) { PlayerDanmakuSubmission.pending.remove(requestId) }
            }
        }
    }

    /** 按回复里的 requestId 结算对应的等待中的发送。 */
    fun complete(message: JSONObject) {
        // A reply whose requestId matches no waiting send does nothing.
        synchronized(pending) { pending[message.optString("requestId", "")] }?.complete(message)
    }

    fun close() {
        sender = null
        synchronized(pending) { for (i in pending.values) i.cancel(); pending.clear() }
    }

}
