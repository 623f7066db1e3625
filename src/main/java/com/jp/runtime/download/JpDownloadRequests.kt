/*
 * Checks each field of a bridge command or an Intent's extras and turns the result into a
 * DownloadRequest. Intent extras and resume commands are first rewritten into a camelCase command
 * and then go through fromAddCommand; fromIntentCommand instead builds its own request with a
 * fixed URI. optionalToken and requireToken throw IllegalArgumentException when a value is too
 * long, has a line break or is missing. Oversized metadata and bad IDs throw
 * IllegalArgumentException with their code. Accepted fields are stored as snake_case UTF-8 JSON
 * metadata, which mergeResumeCommand reads back when a saved task is resumed.
 */
package com.jp.runtime.download

import android.content.Intent
import android.net.Uri
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.offline.DownloadRequest
import com.jp.bootstrap.internal.JsonObject
import com.jp.runtime.download.JpDownloadMimeKt.normalizedDownloadMimeType
import com.jp.runtime.download.JpDownloadRequestsKt.parseHttpDownloadUri

/**
 * 把宿主桥命令与 Intent extras 校验后转换为下载请求。
 */
object JpDownloadRequests {
    /**
     * Length limits are counted in UTF-16 chars by optionalToken, except MAX_METADATA_BYTES, which
     * is checked against the encoded byte size.
     */
    const val MAX_CONTENT_ID_LENGTH = 256
    const val MAX_URL_LENGTH = 8192
    const val MAX_TITLE_LENGTH = 240
    const val MAX_EPISODE_TEXT_LENGTH = 120
    const val MAX_MIME_TYPE_LENGTH = 120
    const val MAX_METADATA_BYTES = 16 * 1024

    /** 校验桥命令并转换为下载请求；元数据超限时上报并返回 null。 */
    fun fromAddCommand(legacyCommand: JsonObject): DownloadRequest? {
        val contentId = requireContentId(legacyCommand)
        val url = legacyCommand.requireToken("url", MAX_URL_LENGTH)
        // Runs before any metadata is built and its result is not kept, so any failure it raises
        // stops the request early.
        parseHttpDownloadUri(url)
        val title = legacyCommand.requireToken("title", MAX_TITLE_LENGTH)
        val metadata = JsonObject().apply {
            putValue(contentId, "content_id")
            putValue(title, "title")
            putValue(legacyCommand.optionalToken("posterUrl", MAX_URL_LENGTH) ?: JsonObject.NULL, "poster_url")
            // Negative indexes become JSON null. For example, an Intent without the extra supplies
            // -1, which is stored as null, while 0 is kept as a real index.
            putValue(legacyCommand.optInt(-1, "episodeIndex").takeIf { it >= 0 } ?: JsonObject.NULL, "episode_index")
            putValue(legacyCommand.optionalToken("episodeNumber", MAX_EPISODE_TEXT_LENGTH) ?: JsonObject.NULL, "episode_number")
            putValue(legacyCommand.optionalToken("episodeTitle", MAX_EPISODE_TEXT_LENGTH) ?: JsonObject.NULL, "episode_title")
            putValue(legacyCommand.optionalToken("workKind", MAX_EPISODE_TEXT_LENGTH) ?: JsonObject.NULL, "work_kind")
            putValue(legacyCommand.optionalToken("lineName", MAX_EPISODE_TEXT_LENGTH) ?: JsonObject.NULL, "line_name")
            putBoolean("is_adult", legacyCommand.optBoolean("isAdult", false))
        }.toString().toByteArray(Charsets.UTF_8)
        // The check is on UTF-8 bytes, so text that takes three bytes per char fills the
        // 16384-byte budget three times faster than ASCII of the same length.
        if (metadata.size > MAX_METADATA_BYTES) {
            throw IllegalArgumentException("download_metadata_too_large")
        }
        val mimeType = normalizedDownloadMimeType(url, legacyCommand.optionalToken("mimeType", MAX_MIME_TYPE_LENGTH))
        return DownloadRequest.Builder(contentId, Uri.parse(url))
            .setMimeType(mimeType?.let(MimeTypes::normalizeMimeType))
            .setData(metadata)
            .build()
    }

    /** 把 Intent extras 转为桥命令后交给 fromAddCommand 校验。 */
    fun fromAddIntent(intent: Intent): DownloadRequest? {
        return fromAddCommand(JsonObject().apply {
            // orEmpty turns a missing extra into "", and optionalToken treats "" as absent, so a
            // missing optional extra is dropped and a missing required one throws a _missing
            // error.
            putValue(intent.getStringExtra("jp.download.contentId").orEmpty(), "contentId")
            putValue(intent.getStringExtra("jp.download.url").orEmpty(), "url")
            putValue(intent.getStringExtra("jp.download.title").orEmpty(), "title")
            putValue(intent.getStringExtra("jp.download.posterUrl").orEmpty(), "posterUrl")
            // -1 is the sentinel for "no index", which fromAddCommand turns into JSON null.
            putValue(intent.getIntExtra("jp.download.episodeIndex", -1), "episodeIndex")
            putValue(intent.getStringExtra("jp.download.episodeNumber").orEmpty(), "episodeNumber")
            putValue(intent.getStringExtra("jp.download.episodeTitle").orEmpty(), "episodeTitle")
            putValue(intent.getStringExtra("jp.download.workKind").orEmpty(), "workKind")
            putValue(intent.getStringExtra("jp.download.mimeType").orEmpty(), "mimeType")
            putBoolean("isAdult", intent.getBooleanExtra("jp.download.isAdult", false))
        })
    }

    /** 以作品 ID 与线路键构造延迟解析地址的下载请求；需要剧集索引或剧集键之一。 */
    fun fromIntentCommand(command: JsonObject): DownloadRequest? {
        val contentId = requireContentId(command)
        val workId = command.optLong(0L, "workId")
        // 0 is the default for an absent workId, so a missing ID and a non-positive one are both
        // rejected the same way.
        if (workId <= 0L) {
            throw IllegalArgumentException("download_work_id_invalid")
        }
        val lineKey = command.requireToken("lineKey", 120)
        val title = command.requireToken("title", MAX_TITLE_LENGTH)
        val episodeIndex = command.optInt(-1, "episodeIndex").takeIf { it >= 0 }
        val episodeKey = command.optionalToken("episodeKey", MAX_EPISODE_TEXT_LENGTH)
        // Either value is enough. Index 0 passes, because only negative indexes are turned into
        // null at the line above.
        if (episodeKey == null && episodeIndex == null) {
            throw IllegalArgumentException("download_episode_missing")
        }
        val metadata = JsonObject().apply {
            putValue(contentId, "content_id")
            putValue(title, "title")
            putValue(command.optionalToken("posterUrl", MAX_URL_LENGTH) ?: JsonObject.NULL, "poster_url")
            putValue(episodeIndex ?: JsonObject.NULL, "episode_index")
            putValue(episodeKey ?: JsonObject.NULL, "episode_key")
            putValue(command.optionalToken("episodeNumber", MAX_EPISODE_TEXT_LENGTH) ?: JsonObject.NULL, "episode_number")
            putValue(command.optionalToken("episodeTitle", MAX_EPISODE_TEXT_LENGTH) ?: JsonObject.NULL, "episode_title")
            putValue(command.optionalToken("workKind", MAX_EPISODE_TEXT_LENGTH) ?: JsonObject.NULL, "work_kind")
            putValue(command.optionalToken("lineName", MAX_EPISODE_TEXT_LENGTH) ?: JsonObject.NULL, "line_name")
            // The work ID, the line key and deferred_access appear only in this metadata, not in
            // the metadata built by fromAddCommand.
            putValue(workId, "work_id")
            putValue(lineKey, "line_key")
            putBoolean("force_refresh", command.optBoolean("forceRefresh", false))
            putBoolean("deferred_access", true)
            putBoolean("is_adult", command.optBoolean("isAdult", false))
        }.toString().toByteArray(Charsets.UTF_8)
        if (metadata.size > MAX_METADATA_BYTES) {
            throw IllegalArgumentException("download_metadata_too_large")
        }
        return DownloadRequest.Builder(contentId, Uri.parse("jp-download-intent://media/access"))
            .setData(metadata)
            .build()
    }

    /** 用已持久化请求的 ID 与元数据补全恢复命令，再按 fromAddCommand 校验。 */
    fun fromResumeCommand(
        legacyCommand: JsonObject,
        persisted: DownloadRequest?
    ): DownloadRequest? = fromAddCommand(
        JpDownloadRequests.mergeResumeCommand(
            legacyCommand,
            persisted?.id.orEmpty(),
            persisted?.data
        )
    )

    /**
     * 命令中的字段优先；缺失时用持久化的 ID 与元数据补齐。
     */
    fun mergeResumeCommand(
        legacyCommand: JsonObject,
        persistedContentId: String = "",
        persistedMetadata: ByteArray? = null
    ): JsonObject {
        // Metadata that cannot be parsed is treated as an empty object, so a corrupt saved record
        // falls back to the command's values and the defaults instead of failing.
        val persistedFields = persistedMetadata?.let {
            runCatching { JsonObject(String(it, Charsets.UTF_8)) }.getOrElse { JsonObject() }
        } ?: JsonObject()
        return JsonObject().apply {
            putValue(
                legacyCommand.optString("contentId", "").takeUnless(String::isBlank) ?: persistedContentId,
                "contentId"
            )
            // The URL is always taken from the command and never from saved metadata, so a resume
            // command without a url throws.
            putValue(legacyCommand.requireToken("url", MAX_URL_LENGTH), "url")
            putValue(
                legacyCommand.optionalToken("title", MAX_TITLE_LENGTH)
                    ?: persistedFields.optString("title", "").takeUnless(String::isBlank)
                    ?: "缓存任务",
                "title"
            )
            // Saved keys are read in snake_case and written back in camelCase, so the merged
            // object has the shape fromAddCommand expects.
            putFirst(
                "posterUrl",
                legacyCommand.optionalToken("posterUrl", MAX_URL_LENGTH),
                persistedFields.optString("poster_url", "").takeIf(String::isNotEmpty)
            )
            putFirst(
                "episodeNumber",
                legacyCommand.optionalToken("episodeNumber", MAX_EPISODE_TEXT_LENGTH),
                persistedFields.optString("episode_number", "").takeIf(String::isNotEmpty)
            )
            putFirst(
                "episodeTitle",
                legacyCommand.optionalToken("episodeTitle", MAX_EPISODE_TEXT_LENGTH),
                persistedFields.optString("episode_title", "").takeIf(String::isNotEmpty)
            )
            putFirst(
                "workKind",
                legacyCommand.optionalToken("workKind", MAX_EPISODE_TEXT_LENGTH),
                persistedFields.optString("work_kind", "").takeIf(String::isNotEmpty)
            )
            putFirst(
                "lineName",
                legacyCommand.optionalToken("lineName", MAX_EPISODE_TEXT_LENGTH),
                persistedFields.optString("line_name", "").takeIf(String::isNotEmpty)
            )
            // The MIME type has no saved fallback, because fromAddCommand never writes it into
            // metadata.
            putFirst("mimeType", legacyCommand.optionalToken("mimeType", MAX_MIME_TYPE_LENGTH))
            val episodeIndex = when {
                // A non-null command value wins even when negative. For example, episodeIndex -1
                // in the command gives -1, the saved value is never consulted, and nothing is
                // written.
                legacyCommand.fields.containsKey("episodeIndex") && !legacyCommand.isNull("episodeIndex") ->
                    legacyCommand.optInt(0, "episodeIndex")
                persistedFields.fields.containsKey("episode_index") && !persistedFields.isNull("episode_index") ->
                    persistedFields.optInt(0, "episode_index")
                else -> -1
            }
            if (episodeIndex >= 0) {
                putValue(episodeIndex, "episodeIndex")
            }
            when {
                legacyCommand.fields.containsKey("isAdult") && !legacyCommand.isNull("isAdult") ->
                    putBoolean("isAdult", legacyCommand.optBoolean("isAdult", false))
                // A saved key is used whenever it is present, unlike the command, which must also
                // be non-null. If neither source has it, nothing is written and fromAddCommand
                // defaults to false.
                persistedFields.fields.containsKey("is_adult") ->
                    putBoolean("isAdult", persistedFields.optBoolean("is_adult", false))
            }
        }
    }

    /** 读取内容 ID；含控制字符时上报并拒绝。 */
    fun requireContentId(legacyCommand: JsonObject): String {
        val value = legacyCommand.requireToken("contentId", MAX_CONTENT_ID_LENGTH)
        // This covers the remaining control chars such as tab or NUL. CR and LF never reach this
        // point, because requireToken has already thrown for them.
        if (value.any { it.isISOControl() }) {
            throw IllegalArgumentException("content_id_invalid")
        }
        return value
    }

    private fun JsonObject.optionalToken(field: String, limit: Int): String? {
        // Empty and missing fields both give null, but whitespace-only text is returned as is.
        val raw = optString(field, "").takeIf(String::isNotEmpty) ?: return null
        // Throws IllegalArgumentException("<field>_invalid"), so callers get an exception rather
        // than null for text that is present but bad.
        require(raw.length <= limit && raw.none { it == '\r' || it == '\n' }) {
            "${field}_invalid"
        }
        return raw
    }

    private fun JsonObject.requireToken(field: String, limit: Int): String =
        optionalToken(field, limit) ?: throw IllegalArgumentException("${field}_missing")

    /** 写入第一个非空白的候选值；全部为空时不写入。 */
    private fun JsonObject.putFirst(name: String, vararg values: String?) {
        // Candidates are tried in argument order, so the command's value goes before the saved
        // one. Null and blank candidates are skipped.
        values.firstOrNull { !it.isNullOrBlank() }?.let { putValue(it, name) }
    }
}
