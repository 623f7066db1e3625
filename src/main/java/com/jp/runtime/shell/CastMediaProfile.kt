/*
 * Resolves a media URL and optional content type to a MIME type and format label, expands that
 * into an ordered list of alternative MIME spellings to try, and renders a DIDL-Lite item for a
 * chosen profile. The content type takes priority over the URL's file extension, and inputs that
 * match neither fall back to a wildcard profile.
 */
package com.jp.runtime.shell

import java.net.URI
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Pure helpers for building DLNA/UPnP media metadata.
 */
object CastMediaProfile {
    data class Profile(val mimeType: String, val formatLabel: String)

    fun resolve(mediaUrl: String, streamContentType: String? = null): Profile? =
        profileForMime(streamContentType) ?: profileForExtension(pathExtension(mediaUrl))

    /** Ordered, de-duplicated DLNA profiles to try for a media URL. */
    fun castAttempts(mediaUrl: String, streamContentType: String? = null): List<Profile> {
        /**
         * The wildcard profile's label "stream" matches no branch below, so it is returned alone.
         */
        val resolved = resolve(mediaUrl, streamContentType) ?: Profile("*", "stream")
        /**
         * Insertion order keeps the resolved profile first, and data-class equality drops any
         * duplicate, e.g. an mkv URL gives [video/x-matroska, video/matroska].
         */
        return LinkedHashSet<Profile>().apply {
            add(resolved)
            // The ts, mp4, webm and mov profiles get no alternate spelling.
            when (resolved.formatLabel) {
                "hls" -> add(Profile("application/x-mpegURL", "hls"))
                "dash" -> add(Profile("video/vnd.mpeg.dash.mpd", "dash"))
                "mkv" -> add(Profile("video/matroska", "mkv"))
                "avi" -> add(Profile("video/avi", "avi"))
                "flv" -> add(Profile("video/flv", "flv"))
            }
        }.toList()
    }

    fun didlMetadata(title: String, mediaUrl: String, profile: Profile): String {
        // Both values are XML-escaped, so an '&' in a query string becomes "&amp;" inside res.
        val safeTitle = CastDisplayText.mediaTitle(title).escapeXml()
        val safeUrl = mediaUrl.escapeXml()
        // Only an "audio/" prefix selects a music track; "*" and the HLS and DASH application
        // types are classed as video.
        val upnpClass = if (profile.mimeType.startsWith("audio/")) {
            "object.item.audioItem.musicTrack"
        } else {
            "object.item.videoItem"
        }
        return """
            |<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/">
            |    <item id="1" parentID="0" restricted="1">
            |        <dc:title>$safeTitle</dc:title>
            |        <upnp:class>$upnpClass</upnp:class>
            |        <res protocolInfo="http-get:*:${profile.mimeType}:*">$safeUrl</res>
            |    </item>
            |</DIDL-Lite>
        """.trimMargin()
    }

    private fun pathExtension(mediaUrl: String): String? =
        runCatching { URI(mediaUrl).path }.getOrNull()
            ?.lowercase(Locale.ROOT)
            ?.substringAfterLast('/')
            ?.substringAfterLast('.', missingDelimiterValue = "")
            ?.takeIf { it.matches(Regex("[a-z0-9]{1,8}")) }

    private fun profileForExtension(extension: String?): Profile? = when (extension) {
        "m3u8", "m3u" -> Profile("application/vnd.apple.mpegurl", "hls")
        "ts", "m2ts" -> Profile("video/mp2t", "ts")
        "mp4", "m4v" -> Profile("video/mp4", "mp4")
        "mkv" -> Profile("video/x-matroska", "mkv")
        "webm" -> Profile("video/webm", "webm")
        "mpd" -> Profile("application/dash+xml", "dash")
        "avi" -> Profile("video/x-msvideo", "avi")
        "mov" -> Profile("video/quicktime", "mov")
        "flv" -> Profile("video/x-flv", "flv")
        else -> null
    }

    /**
     * Parameters after ';' are dropped before matching, and bare words such as "hls", "mp4" and
     * "dash" are accepted; a null type yields null.
     */
    private fun profileForMime(contentType: String?): Profile? = when (
        contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
    ) {
        "application/vnd.apple.mpegurl", "application/x-mpegurl",
        "audio/mpegurl", "audio/x-mpegurl", "application/mpegurl", "hls" ->
            Profile("application/vnd.apple.mpegurl", "hls")
        "video/mp2t" -> Profile("video/mp2t", "ts")
        "video/mp4", "mp4" -> Profile("video/mp4", "mp4")
        "video/x-matroska", "video/matroska" -> Profile("video/x-matroska", "mkv")
        "video/webm" -> Profile("video/webm", "webm")
        "application/dash+xml", "video/vnd.mpeg.dash.mpd", "dash" ->
            Profile("application/dash+xml", "dash")
        "video/x-msvideo", "video/avi" -> Profile("video/x-msvideo", "avi")
        "video/quicktime" -> Profile("video/quicktime", "mov")
        "video/x-flv", "video/flv" -> Profile("video/x-flv", "flv")
        else -> null
    }

    /**
     * Replaces the five XML special characters; the builder is presized to the input length.
     */
    private fun String.escapeXml(): String = buildString(length) {
        for (character in this@escapeXml) {
            when (character) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&apos;")
                else -> append(character)
            }
        }
    }
}
