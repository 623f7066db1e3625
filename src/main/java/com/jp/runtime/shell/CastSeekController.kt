/*
 * Sends DLNA Seek requests and caches, per service, which time unit the renderer accepts, so later
 * seeks try the working unit first. The cache key joins the control and description URLs, and
 * units come from the parsed description or default to REL_TIME.
 */
package com.jp.runtime.shell

import com.jp.bootstrap.internal.PublishFunction
import com.jp.bootstrap.internal.TextFunction
import java.util.Collections
import java.util.LinkedHashMap

internal class CastSeekController(
    private val description: TextFunction,
    private val call: PublishFunction,
) {
    // Seek units per service, the last working unit first; holds at most 16 services.
    private val units: MutableMap<String, List<String>> = Collections.synchronizedMap(
        object : LinkedHashMap<String, List<String>>(16, 0.75f, true) {
            // Access order plus this check evicts the least recently used service once a
            // seventeenth is added.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>?) =
                size > 16
        },
    )

    fun clear() {
        units.clear()
    }

    fun seek(service: CastDlnaService, positionMs: Long, pauseAfter: Boolean = false): Boolean {
        val key = "${service.controlUrl}|${service.scpdUrl}"
        val ordered = units.getOrPut(key) {
            service.scpdUrl?.let { description(it)?.let(::castSeekUnits) } ?: listOf("REL_TIME")
        }
        // An empty cached list means the description had no usable Seek, so every later seek fails
        // without a call.
        if (ordered.isEmpty()) return false
        var unit = ordered.first()
        var reply = call(service, "Seek", CastDlnaXml.seekBody(positionMs.coerceAtLeast(0), unit))
        // On fault 710 retry once with the other unit.
        if (reply.kind == CastSoapKind.FAULT && reply.errorCode == "710") {
            val other = if (unit == "REL_TIME") "ABS_TIME" else "REL_TIME"
            unit = other
            reply = call(service, "Seek", CastDlnaXml.seekBody(positionMs.coerceAtLeast(0), unit))
        }
        if (reply.kind != CastSoapKind.OK) return false
        // For example, a default [REL_TIME] that needed ABS_TIME becomes [ABS_TIME, REL_TIME].
        units[key] = listOf(unit) + ordered.filterNot { it == unit }
        if (pauseAfter) call(service, "Pause", CastDlnaXml.pauseBody())
        return true
    }
}
