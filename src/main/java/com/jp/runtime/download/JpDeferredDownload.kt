/*
 * Resolves a deferred download, one added by work, line and episode before its media URL was
 * known, through the app API's media access endpoint, and remembers the URL for its content id so
 * the offline player and a later restart find the same cached media.
 */
package com.jp.runtime.download

import android.content.Context
import androidx.media3.exoplayer.offline.DownloadRequest
import com.jp.runtime.download.JpDownloadMimeKt.normalizedDownloadMimeType
import com.jp.runtime.download.JpDownloadRequestsKt.isDeferredAccessRequest
import com.jp.runtime.download.JpDownloadRequestsKt.parseHttpDownloadUri
import com.jp.runtime.web.RuntimeEncryptedApiClient
import org.json.JSONObject

/** Requests that are not deferred come back unchanged. */
fun resolveDeferredDownload(context: Context, request: DownloadRequest?): DownloadRequest {
    val deferred = request!!
    if (!isDeferredAccessRequest(deferred)) return deferred
    val metadata = JSONObject(String(deferred.data, Charsets.UTF_8))
    val body = JSONObject()
        .put("work_id", metadata.getLong("work_id"))
        .put("preferred_line_key", metadata.getString("line_key"))
        .put("delivery_type", "download")
        .put("force_refresh", metadata.optBoolean("force_refresh"))
    if (!metadata.isNull("episode_key")) body.put("episode_key", metadata.getString("episode_key"))
    if (!metadata.isNull("episode_index")) body.put("episode_index", metadata.getInt("episode_index"))
    val url = RuntimeEncryptedApiClient.post(context, "/api/v1/media/access", body).getString("url")
    parseHttpDownloadUri(url)
    JpResolvedDownloadStore(context).use { it.put(deferred.id, url) }
    return deferred.copyWithResolvedUri(url).copyWithSniffedMimeType(normalizedDownloadMimeType(url, null))
}
