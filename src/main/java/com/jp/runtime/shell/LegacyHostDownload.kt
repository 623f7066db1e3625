/*
 * Forwards download and offline-playback calls by reflection to the classes named by ADMIN and
 * PLAYBACK, and caches each class once it is found. A download command goes to the package's
 * download ContentProvider first and falls back to the admin class. Batches of intent items are
 * rewritten into add_batch before either path. When a bridge call fails, the result becomes null,
 * false, zero or a no-op. Value getters read only the cached playback class, so they return
 * defaults until a call that takes a context has resolved it.
 */
package com.jp.runtime.shell

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Surface
import com.jp.bootstrap.internal.JsonArray
import com.jp.bootstrap.internal.JsonObject
import com.jp.bootstrap.internal.JsonSupport
import com.jp.bootstrap.internal.RuntimeDiagnostics
import com.jp.runtime.download.JpDownloadRequests
import com.jp.runtime.download.JpDownloadSnapshots
import com.jp.runtime.download.normalizedDownloadMimeType
import com.jp.runtime.download.resolveDeferredDownload

internal object LegacyHostDownload {
    /**
     * These are the fully qualified names that resolve looks up at runtime.
     */
    private const val ADMIN = "com.jp.bootstrap.JpDownloadAdmin"

    private const val PLAYBACK = "com.jp.bootstrap.JpOfflinePlayback"

    /** 未找到桥接类时返回 null。 */
    private fun admin(context: Context): Class<*>? =
        adminClass ?: resolve(context, ADMIN)?.also { adminClass = it }

    /**
     * Requests that are not batches pass through unchanged. Each batch item is resolved to a
     * concrete URL and written out again as a flat object, with missing text fields set to empty.
     * If the items array is missing, this is reported and the result is null.
     */
    private fun adapt(context: Context, request: JsonObject): JsonObject? {
        if (request.optString("action", "") != "add_intent_batch") return request
        val source = request.optJsonArray("items") ?: run {
            RuntimeDiagnostics.report("download_batch_missing")
            return null
        }
        val items = JsonArray()
        // Anything thrown while building items propagates to command, which turns it into an error
        // snapshot.
        for (index in 0 until source.values.size) {
            val intent = source.getObject(index)
            val resolved = resolveDeferredDownload(context, JpDownloadRequests.fromIntentCommand(intent))
            val url = resolved.uri.toString()
            items.put(JsonObject().apply {
                put(intent.get("contentId"), "contentId")
                put(url, "url")
                put(intent.optString("title", ""), "title")
                put(intent.optString("posterUrl", ""), "posterUrl")
                put(intent.optString("episodeNumber", ""), "episodeNumber")
                put(intent.optString("episodeTitle", ""), "episodeTitle")
                put(intent.optString("workKind", ""), "workKind")
                put(intent.optString("lineName", ""), "lineName")
                putBoolean("isAdult", intent.optBoolean("isAdult", false))
                // episodeIndex is copied only when it is zero or more; a missing one defaults to
                // -1 and is left out.
                val index = intent.optInt(-1, "episodeIndex")
                if (index >= 0) put(index, "episodeIndex")
                // mimeType is added only when normalizedDownloadMimeType yields a value for the
                // resolved URL.
                normalizedDownloadMimeType(url, null)?.let { put(it, "mimeType") }
            })
        }
        return JsonObject().apply {
            // The original requestId is kept, and is written as JSON null when absent.
            put("add_batch", "action"); put(request.opt("requestId") ?: JsonObject.NULL, "requestId"); put(items, "items")
        }
    }

    /**
     * Returns null when the admin class is missing, the call throws, or the result is not a
     * JsonObject.
     */
    fun clearCache(context: Context, all: Boolean): JsonObject? {
        val target = admin(context) ?: return null
        return runCatching {
            target.getMethod("clearCache", Context::class.java, Boolean::class.javaPrimitiveType)
                .invoke(null, context.applicationContext, all) as JsonObject
        }.getOrNull()
    }

    fun command(context: Context, request: JsonObject): JsonObject? {
        return try {
            val adapted = adapt(context, request)
            // A non-null provider result wins. Only when it is null does the reflective admin
            // command run, with the same adapted request.
            val restored = providerCommand(context, adapted) ?: admin(context)
                ?.getMethod("command", Context::class.java, JsonObject::class.java)
                ?.invoke(null, context.applicationContext, adapted) as? JsonObject
            restored
        } catch (failure: Throwable) {
            // Any throwable becomes an error snapshot. A missing or empty requestId is passed as
            // null.
            JpDownloadSnapshots.errorSnapshot(
                JsonSupport.optStringOr(request, "requestId", "").takeIf(String::isNotEmpty),
                failure,
            )
        }
    }

    /** 以 Context 为唯一参数调用下载管理桥接方法；失败返回 null。 */
    private fun invoke(context: Context, method: String): JsonObject? {
        val target = admin(context) ?: return null
        return runCatching {
            target.getMethod(method, Context::class.java).invoke(null, context.applicationContext) as JsonObject
        }.getOrNull()
    }

    fun ensureKeepAlive(context: Context): JsonObject? = invoke(context, "ensureKeepAlive")

    /**
     * Returns false when the class cannot be found, the call fails, or the result is not a
     * Boolean. A successful lookup is cached for the getters below.
     */
    fun isCompleted(context: Context, workId: String): Boolean {
        val target = playback(context) ?: return false
        return runCatching {
            target.getMethod("isCompleted", Context::class.java, String::class.java)
                .invoke(null, context.applicationContext, workId) as Boolean
        }.getOrDefault(false)
    }

    fun pause(context: Context?) = invokePlayback(context, "pause")

    fun play(context: Context, surface: Surface, source: String, startMs: Long): Boolean {
        val target = playback(context) ?: return false
        return runCatching {
            target
                .getMethod(
                    "play",
                    Context::class.java,
                    Surface::class.java,
                    String::class.java,
                    Long::class.javaPrimitiveType,
                )
                .invoke(null, context.applicationContext, surface, source, startMs) as Boolean
        }.getOrDefault(false)
    }

    fun querySnapshot(context: Context, type: String?, key: String?, page: Int, size: Int): JsonObject? {
        val target = admin(context) ?: return null
        return runCatching {
            target.getMethod(
                "querySnapshot",
                Context::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            ).invoke(null, context.applicationContext, type, key, page, size) as JsonObject
        }.getOrNull()
    }

    /**
     * release, seekTo and setPlaybackSpeed pass no context, so they do nothing until an earlier
     * call has cached the playback class.
     */
    fun release() = invokePlayback(null, "release")

    fun resume(context: Context?) = invokePlayback(context, "resume")

    fun seekTo(position: Long) = invokePlayback(null, "seekTo", Long::class.javaPrimitiveType, position)

    fun setPlaybackSpeed(speed: Float) =
        invokePlayback(null, "setPlaybackSpeed", Float::class.javaPrimitiveType, speed)

    fun settings(context: Context): JsonObject? = invoke(context, "settings")

    fun updateSettings(
        context: Context,
        autoResume: Boolean?,
        maxConcurrent: Int?,
    ): JsonObject? {
        val target = admin(context) ?: return null
        return runCatching {
            target.getMethod(
                "updateSettings",
                Context::class.java,
                Boolean::class.javaObjectType,
                Int::class.javaObjectType,
            ).invoke(null, context.applicationContext, autoResume, maxConcurrent) as JsonObject
        }.getOrNull()
    }

    /** 调用离线播放桥接方法；调用失败时静默忽略。 */
    private fun invokePlayback(context: Context?, method: String, type: Class<*>? = null, value: Any? = null) {
        // The cached class is used first. The context is used to resolve the class only when one
        // is given; with neither, the call returns silently.
        val target = playbackClass ?: context?.let(::playback) ?: return
        runCatching {
            if (type == null) target.getMethod(method).invoke(null) else target.getMethod(method, type).invoke(null, value)
        }
    }

    /**
     * Never resolves the class itself. An uncached class, a missing method or a thrown call all
     * give null.
     */
    private fun invokePlaybackValue(method: String): Any? =
        runCatching { playbackClass?.getMethod(method)?.invoke(null) }.getOrNull()

    /**
     * A missing value, or one that is not a Long, reads as 0.
     */
    fun durationMs(): Long = invokePlaybackValue("durationMs") as? Long ?: 0L

    fun isPlaying(): Boolean = (invokePlaybackValue("isPlaying") as? Boolean) == true

    /**
     * Reported speeds are clamped to 0.5 to 3. A missing value, or one that is not a Float, reads
     * as 1.
     */
    fun playbackSpeed(): Float =
        (invokePlaybackValue("playbackSpeed") as? Float)?.coerceIn(0.5f, 3f) ?: 1f

    fun positionMs(): Long = invokePlaybackValue("positionMs") as? Long ?: 0L

    /** 比例无效时返回 0。 */
    fun videoAspectRatio(): Float {
        // Any Number is accepted and converted. NaN, infinite and non-positive ratios read as 0.
        val value = invokePlaybackValue("videoAspectRatio") as? Number ?: return 0f
        val ratio = value.toFloat()
        return ratio.takeIf { it.isFinite() && it > 0f } ?: 0f
    }

    private fun playback(context: Context): Class<*>? =
        playbackClass ?: resolve(context, PLAYBACK)?.also { playbackClass = it }

    /** 经本包的下载 ContentProvider 转发命令；失败返回 null。 */
    private fun providerCommand(context: Context, request: JsonObject?): JsonObject? =
        runCatching {
            // A null request returns null before the provider is reached.
            val payload = request ?: return null
            // The authority is the package name plus .runtime.download. The request travels as a
            // JSON string in the payload extra.
            val authority = "${context.packageName}.runtime.download"
            val response = context.applicationContext.contentResolver.call(
                Uri.parse("content://$authority"),
                "command",
                null,
                Bundle().apply { putString("payload", payload.toString()) },
            )
            // A missing Bundle or result key gives null. A parse failure is caught and also gives
            // null.
            response?.getString("result")?.let(::JsonObject)
        }.getOrNull()

    /** 依次在候选 ClassLoader 及其父链中查找类。 */
    private fun resolve(context: Context, name: String): Class<*>? {
        // A linked set keeps the order in which loaders were added and drops repeats, so a shared
        // loader is tried only once as a root.
        val roots = linkedSetOf<ClassLoader>()
        fun add(loader: ClassLoader?) { if (loader != null) roots += loader }
        add(context.classLoader)
        add(context.applicationContext.classLoader)
        // A package context created with CONTEXT_INCLUDE_CODE can supply another class loader. If
        // creating it fails, the remaining candidates are still tried.
        runCatching {
            val target = context.createPackageContext(
                context.packageName,
                Context.CONTEXT_IGNORE_SECURITY or Context.CONTEXT_INCLUDE_CODE,
            )
            add(target.classLoader)
            add(target.applicationContext.classLoader)
        }
        add(ShellActivity::class.java.classLoader)
        roots.forEach { root ->
            var loader: ClassLoader? = root
            while (loader != null) {
                // initialize is false, so the class is not initialized during lookup. A failure
                // moves on to the parent loader, then to the next root.
                runCatching { return Class.forName(name, false, loader) }
                loader = loader.parent
            }
        }
        return null
    }

    /**
     * Volatile makes a resolved class visible to other threads. Threads racing to resolve may each
     * store it, and the last write wins.
     */
    @Volatile
    private var adminClass: Class<*>? = null

    @Volatile
    private var playbackClass: Class<*>? = null
}
