/*
 * Builds and parses the text exchanged with UPnP/DLNA renderers: SSDP search requests, device
 * description XML, and SOAP bodies for AVTransport and RenderingControl actions. Discovery runs
 * from ssdpSearch through locationFromSsdp to parseDeviceDescription, which yields a device with
 * its service control URLs. Action bodies come from the private envelope, which always declares
 * the ":1" service namespace, so soapBodyForService must run on a body before it goes to a service
 * that advertises a higher version. Replies are read with the regex helpers firstTag and
 * containsTag instead of an XML parser, and time values move between milliseconds and h:mm:ss
 * text.
 */
package com.jp.runtime.shell

import java.net.URI
import java.util.Locale
import kotlin.math.pow

internal object CastDlnaXml {
    /**
     * The two trailing empty entries make the request end with a blank CRLF line, which closes the
     * HTTP-style header block.
     */
    fun ssdpSearch(searchTarget: String) = listOf(
        "M-SEARCH * HTTP/1.1",
        "ST: $searchTarget",
        "HOST: 239.255.255.250:1900",
        "MX: 3",
        "MAN: \"ssdp:discover\"",
        "",
        "",
    ).joinToString("\r\n")

    /**
     * Header names match case-insensitively, but only the first LOCATION line is used, and the
     * result is null if that value does not start with "http".
     */
    fun locationFromSsdp(response: String) =
        response.lineSequence().firstOrNull { line ->
            val separator = line.indexOf(':')
            separator > 0 && line.substring(0, separator).trim().equals("LOCATION", true)
        }?.let { line ->
            line.substring(line.indexOf(':') + 1).trim().takeIf { it.startsWith("http") }
        }

    fun parseDeviceDescription(xml: String, location: String): CastDlnaDevice? {
        val origin = runCatching { URI(location) }.getOrNull() ?: return null
        val displayName = CastDeviceLabels.displayName(
            CastDisplayText.clean(xml.firstTag("friendlyName")),
            origin.host,
            CastDisplayText.clean(xml.firstTag("manufacturer")),
            CastDisplayText.clean(xml.firstTag("modelName")),
        )
        if (displayName.isEmpty()) return null
        val port = if (origin.port > 0) ":${origin.port}" else ""
        val originUri = "${origin.scheme}://${origin.host}$port"
        val urlBase = xml.firstTag("URLBase")?.trim()?.decodeXml() ?: location
        // Services without a serviceType or controlURL are dropped; the serviceId may be empty.
        val services = serviceBlocks(xml).mapNotNull { block ->
            val type = block.firstTag("serviceType")?.trim().orEmpty()
            val id = block.firstTag("serviceId")?.trim().orEmpty()
            val control = block.firstTag("controlURL")?.trim()?.decodeXml().orEmpty()
            if (type.isEmpty() || control.isEmpty()) return@mapNotNull null
            CastDlnaService(type, id, control, block.firstTag("SCPDURL")?.decodeXml())
        }
        return CastDlnaDevice(
            udn = normalizeCastUdn(xml.firstTag("UDN") ?: originUri, originUri),
            friendlyName = displayName,
            host = origin.host.orEmpty(),
            urlBase = urlBase,
            deviceType = xml.firstTag("deviceType")?.trim().orEmpty(),
            services = services,
        )
    }

    // Replaces the default ":1" service namespace with the versioned type the device advertises.
    fun soapBodyForService(xml: String, serviceType: String): String {
        require(Regex("urn:schemas-upnp-org:service:(AVTransport|RenderingControl):[1-9][0-9]*").matches(serviceType))
        // Example: "urn:schemas-upnp-org:service:AVTransport:2" gives the prefix ending in
        // "AVTransport", so the ":1\"" namespace from envelope becomes ":2\"". The trailing quote
        // limits the rewrite to the xmlns attribute value.
        val colon = serviceType.lastIndexOf(':')
        val prefix = if (colon == -1) serviceType else serviceType.substring(0, colon)
        val observed = prefix.substringAfterLast(':')
        return xml.replace("urn:schemas-upnp-org:service:$observed:1\"", "${serviceType}\"")
    }

    /**
     * True for any Fault element, with or without a namespace prefix.
     */
    fun hasSoapFault(xml: String) = xml.containsTag("Fault")
    fun parseMediaUri(xml: String) = xml.parseReportedUri("CurrentURI")

    fun metadataAttempts(
        uri: String,
        title: String?,
        shapes: List<CastMetadataShape>,
        requested: MetadataAttempt? = null,
    ): List<MetadataAttempt> {
        // Every shape is paired with every profile mime type, shape by shape, so the order of
        // shapes sets the order of attempts.
        val profiles = CastMediaProfile.castAttempts(uri, title)
        val attempts = shapes.flatMap { shape -> profiles.map { MetadataAttempt(it.mimeType, shape) } }
        // The requested attempt goes first only if it is one of the generated ones. Deduplication
        // compares the rendered body, so all NONE attempts collapse into one because their body
        // ignores the mime type.
        return listOfNotNull(requested?.takeIf { it in attempts })
            .plus(attempts)
            .distinctBy { setAvTransportUriBody(uri, "", it.mimeType, it.shape) }
    }

    /**
     * Both orders start with FLUTTER and end with NONE; the flag only moves DLNA_FLAGS up to
     * second place.
     */
    fun metadataShapes(dlnaFlagsFirst: Boolean = false): List<CastMetadataShape> =
        if (dlnaFlagsFirst) {
            listOf(
                CastMetadataShape.FLUTTER,
                CastMetadataShape.DLNA_FLAGS,
                CastMetadataShape.SERIES,
                CastMetadataShape.EMPTY_RES,
                CastMetadataShape.NONE,
            )
        } else {
            listOf(
                CastMetadataShape.FLUTTER,
                CastMetadataShape.SERIES,
                CastMetadataShape.EMPTY_RES,
                CastMetadataShape.DLNA_FLAGS,
                CastMetadataShape.NONE,
            )
        }

    fun setAvTransportUriBody(
        uri: String,
        title: String,
        mimeType: String?,
        shape: CastMetadataShape = CastMetadataShape.FLUTTER,
    ): String {
        val encodedUri = uri.htmlEncode()
        // DIDL is encoded as a whole so it travels as text inside CurrentURIMetaData, on top of
        // the escaping of title and URI inside the DIDL. A "&" in a title therefore arrives as
        // "&amp;amp;".
        val metadata = when (shape) {
            CastMetadataShape.NONE -> ""
            CastMetadataShape.SERIES -> seriesDidl(title, uri, mimeType).htmlEncode()
            CastMetadataShape.FLUTTER -> flutterDidl(title, uri, mimeType, dlnaFlags = false).htmlEncode()
            CastMetadataShape.DLNA_FLAGS -> flutterDidl(title, uri, mimeType, dlnaFlags = true).htmlEncode()
            CastMetadataShape.EMPTY_RES -> emptyResDidl(CastDisplayText.mediaTitle(title)).htmlEncode()
        }
        return envelope(
            "SetAVTransportURI",
            """
            <InstanceID>0</InstanceID>
            <CurrentURI>$encodedUri</CurrentURI>
            <CurrentURIMetaData>$metadata</CurrentURIMetaData>
            """.trimIndent(),
        )
    }

    fun playBody() = envelope("Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")
    fun pauseBody() = envelope("Pause", "<InstanceID>0</InstanceID>")
    fun stopBody() = envelope("Stop", "<InstanceID>0</InstanceID>")

    /**
     * The target is always formatted as hh:mm:ss, whichever unit is chosen.
     */
    fun seekBody(positionMs: Long, unit: String = "REL_TIME"): String {
        require(unit == "REL_TIME" || unit == "ABS_TIME")
        return envelope(
            "Seek",
            "<InstanceID>0</InstanceID><Unit>$unit</Unit><Target>${positionMs.formatRelTime()}</Target>",
        )
    }

    /**
     * This is the only body sent with standalone="no".
     */
    fun getPositionInfoBody() = envelope("GetPositionInfo", "<InstanceID>0</InstanceID>", standalone = false)
    fun getMediaInfoBody() = envelope("GetMediaInfo", "<InstanceID>0</InstanceID>")
    fun getTransportInfoBody() = envelope("GetTransportInfo", "<InstanceID>0</InstanceID>")

    fun parsePositionInfo(xml: String): CastDlnaPosition? {
        val hasPositionTiming = xml.containsTag("RelTime") ||
            xml.containsTag("AbsTime") ||
            xml.containsTag("TrackDuration")
        if (!hasPositionTiming) return null
        // A RelTime that is not digits:digits:digits falls back to AbsTime, and then to an empty
        // string that parses as 0.
        val position = xml.firstTag("RelTime")?.takeIf { it.matches(Regex("""\d+:\d+:\d+(?:\.\d+)?""")) }
            ?: xml.firstTag("AbsTime")
            ?: ""
        return CastDlnaPosition(
            positionMs = position.parseRelTimeMillis(),
            durationMs = xml.firstTag("TrackDuration").orEmpty().parseRelTimeMillis(),
            absolutePositionMs = xml.firstTag("AbsTime").orEmpty().parseRelTimeMillis(),
            trackUri = xml.parseReportedUri("TrackURI").orEmpty(),
        )
    }

    /**
     * Null when the tag is absent.
     */
    fun parseTransportState(xml: String) = xml.firstTag("CurrentTransportState")?.uppercase()

    fun getVolumeBody() = envelope("GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>", service = "RenderingControl")
    fun getMuteBody() = envelope("GetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel>", service = "RenderingControl")
    /**
     * Non-integer text gives null, and values outside 0..100 are clamped, so 120 becomes 100.
     */
    fun parseVolume(xml: String) = xml.firstTag("CurrentVolume")?.toIntOrNull()?.coerceIn(0, 100)
    /**
     * Returns null when the tag is absent and false for any value other than 1, true or yes.
     */
    fun parseMute(xml: String) = xml.firstTag("CurrentMute")?.trim()?.lowercase()?.let { it == "1" || it == "true" || it == "yes" }
    fun setVolumeBody(volume: Int) = envelope("SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>${volume.coerceIn(0, 100)}</DesiredVolume>", service = "RenderingControl")
    fun setMuteBody(mute: Boolean) = envelope("SetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredMute>${if (mute) 1 else 0}</DesiredMute>", service = "RenderingControl")

    /**
     * The service namespace is always version 1. trim removes the newline left in front of the XML
     * declaration.
     */
    private fun envelope(
        action: String,
        body: String,
        standalone: Boolean = true,
        service: String = "AVTransport",
    ) = """
            <?xml version="1.0" encoding="utf-8" standalone="${if (standalone) "yes" else "no"}"?>
            <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
                <s:Body>
                    <u:$action xmlns:u="urn:schemas-upnp-org:service:${service}:1">
                        $body
                    </u:$action>
                </s:Body>
            </s:Envelope>
        """.trimIndent().trim()

    /**
     * The \b after "service" keeps serviceList and serviceType from matching, and the lazy body
     * stops each block at the first closing service tag.
     */
    private fun serviceBlocks(xml: String) =
        Regex("""<(?:[\w.-]+:)?service\b[^>]*>([\s\S]*?)</(?:[\w.-]+:)?service>""", RegexOption.IGNORE_CASE)
            .findAll(xml)
            .map { it.groupValues[1] }
            .toList()

    /**
     * Matches the first element with this name, ignoring any namespace prefix and case, unwraps
     * CDATA sections and returns null for empty content. Entities are left encoded.
     */
    internal fun String.firstTag(tag: String) =
        tagPattern(tag).find(this)
            ?.groupValues
            ?.get(1)
            ?.replace(Regex("""<!\[CDATA\[([\s\S]*?)]]>"""), "$1")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * A NOT_IMPLEMENTED reply is treated the same as a missing tag.
     */
    private fun String.parseReportedUri(tag: String) =
        firstTag(tag)
            ?.takeIf { !it.equals("NOT_IMPLEMENTED", ignoreCase = true) }
            ?.decodeXml()

    /**
     * &amp; is replaced last, so "&amp;lt;" decodes to "&lt;" and not to "<".
     */
    private fun String.decodeXml() =
        replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&#39;", "'")
            .replace("&amp;", "&")

    /**
     * Escapes the five XML-special characters, so the result is usable both as element text and
     * inside quoted attributes.
     */
    fun String.htmlEncode() = buildString(length) {
        for (char in this@htmlEncode) {
            when (char) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(char)
            }
        }
    }

    fun isSearchRequest(header: String) = header.startsWith("M-SEARCH", ignoreCase = true)

    private fun flutterDidl(title: String, uri: String, mimeType: String?, dlnaFlags: Boolean): String {
        // A blank or missing mime type becomes video/mp4, and audio/ types switch the item class
        // to a music track.
        val mime = mimeType?.takeIf { it.isNotBlank() } ?: "video/mp4"
        val clazz = if (mime.startsWith("audio/")) "object.item.audioItem.musicTrack" else "object.item.videoItem"
        val protocolInfo = if (dlnaFlags) {
            "http-get:*:$mime:DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"
        } else {
            "http-get:*:$mime:*"
        }
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:sec=\"http://www.sec.co.kr/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">" +
            "<dc:title>${CastDisplayText.mediaTitle(title).htmlEncode()}</dc:title><upnp:class>$clazz</upnp:class>" +
            "<res protocolInfo=\"$protocolInfo\">${uri.htmlEncode()}</res>" +
            "</item></DIDL-Lite>"
    }

    private fun seriesDidl(title: String, uri: String, mimeType: String?): String {
        // Parameters after ';' are dropped, so "video/mp4; codecs=x" becomes "video/mp4", and a
        // missing type becomes "*".
        val mime = mimeType?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() } ?: "*"
        return """<?xml version="1.0"?><DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/"><item id="video" parentID="-1" restricted="1"><dc:title>${CastDisplayText.mediaTitle(title).htmlEncode()}</dc:title><upnp:class>object.item.videoItem</upnp:class><res protocolInfo="http-get:*:$mime:*">${uri.htmlEncode()}</res></item></DIDL-Lite>"""
    }

    /**
     * The caller has already passed the title through mediaTitle. The res element carries no URI,
     * so the media location comes only from CurrentURI.
     */
    private fun emptyResDidl(title: String) =
        "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item id=\"false\" " +
            "parentID=\"1\" restricted=\"0\"><dc:title>${title.htmlEncode()}</dc:title><dc:creator>unkown</dc:creator>" +
            "<upnp:class>object.item.videoItem</upnp:class><res resolution=\"4\"></res></item></DIDL-Lite>"

    private fun String.containsTag(tag: String) = tagPattern(tag).containsMatchIn(this)
    private fun tagPattern(tag: String) = Regex("""<(?:[\w.-]+:)?$tag\b[^>]*>([\s\S]*?)</(?:[\w.-]+:)?$tag>""", RegexOption.IGNORE_CASE)

    /**
     * Each part is weighted by powers of 60 from the right: "01:02:03.5" is 3723.5 s, or 3723500
     * ms. Any non-numeric part makes the whole result 0, and negative totals clamp to 0.
     */
    fun String.parseRelTimeMillis(): Long {
        val value = trim()
        if (value.isEmpty() || value.equals("NOT_IMPLEMENTED", ignoreCase = true)) return 0
        val parts = value.split(':')
        if (parts.isEmpty()) return 0
        var seconds = 0.0
        for ((index, part) in parts.withIndex()) {
            val number = part.toDoubleOrNull() ?: return 0
            seconds += number * 60.0.pow(parts.size - index - 1)
        }
        return (seconds * 1000).toLong().coerceAtLeast(0)
    }

    /**
     * Fractions of a second are truncated and hours are not capped: 3723500 gives "01:02:03", and
     * 100 hours gives "100:00:00".
     */
    fun Long.formatRelTime(): String {
        val totalSeconds = (coerceAtLeast(0) / 1000)
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * Equality of this data class is what the membership check in metadataAttempts relies on.
     */
    data class MetadataAttempt(val mimeType: String, val shape: CastMetadataShape)
}
