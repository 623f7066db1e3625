/*
 * Tells the container of a download from its first bytes, and copies a request with another MIME
 * type or URI. The download index keeps each request as it was added, so the downloader and the
 * offline player both sniff the bytes: a playlist that was added under another type still plays
 * and downloads as HLS.
 */
package com.jp.runtime.download

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.offline.DownloadRequest

private const val MEDIA_PREFIX_BYTES = 512

/** Reads up to 512 bytes from the start of the request's media; null when the source has none. */
fun DataSource.Factory.readMediaPrefix(request: DownloadRequest): ByteArray? = runCatching {
    val source = createDataSource()
    try {
        source.open(
            DataSpec.Builder()
                .setUri(request.uri)
                .setKey(request.customCacheKey)
                .setLength(MEDIA_PREFIX_BYTES.toLong())
                .build(),
        )
        val buffer = ByteArray(MEDIA_PREFIX_BYTES)
        var read = 0
        while (read < buffer.size) {
            val count = source.read(buffer, read, buffer.size - read)
            if (count == C.RESULT_END_OF_INPUT) break
            read += count
        }
        buffer.copyOf(read)
    } finally {
        source.close()
    }
}.getOrNull()

/**
 * An HLS playlist starts with #EXTM3U (after an optional byte order mark or blank space), an MP4
 * has ftyp at offset 4, a transport stream starts with the 0x47 sync byte every 188 bytes and FLV
 * with its signature. Anything else, or no bytes, gives null.
 */
fun sniffMediaMimeType(prefix: ByteArray?): String? {
    if (prefix == null || prefix.isEmpty()) return null
    val text = String(prefix, Charsets.ISO_8859_1)
    return when {
        text.removePrefix("\u00EF\u00BB\u00BF").trimStart().startsWith("#EXTM3U") -> "application/x-mpegURL"
        text.length >= 8 && text.substring(4, 8) == "ftyp" -> "video/mp4"
        prefix[0] == 0x47.toByte() && (prefix.size <= 188 || prefix[188] == 0x47.toByte()) -> "video/mp2t"
        text.startsWith("FLV") -> "video/x-flv"
        else -> null
    }
}

/** A null type, or the type the request already has, returns the request itself. */
fun DownloadRequest.copyWithSniffedMimeType(mimeType: String?): DownloadRequest =
    if (mimeType == null || mimeType == this.mimeType) this else copy(uri, mimeType)

fun DownloadRequest.copyWithResolvedUri(url: String): DownloadRequest = copy(Uri.parse(url), mimeType)

private fun DownloadRequest.copy(uri: Uri, mimeType: String?): DownloadRequest =
    DownloadRequest.Builder(id, uri)
        .setMimeType(mimeType)
        .setStreamKeys(streamKeys)
        .setKeySetId(keySetId)
        .setCustomCacheKey(customCacheKey)
        .setData(data)
        .build()
