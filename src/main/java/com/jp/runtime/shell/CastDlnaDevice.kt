/*
 * Describes a discovered DLNA device and looks up its services by short name, returning a copy
 * with absolute URLs; the has flags reuse that lookup.
 */
package com.jp.runtime.shell

import java.net.URI
import java.net.URISyntaxException

data class CastDlnaDevice(
    val id: String,
    val friendlyName: String,
    val address: String,
    val urlBase: String,
    val deviceType: String,
    val services: List<CastDlnaService>
) {
    val hasAvTransport: Boolean get() = controlUrl("AVTransport") != null
    val hasRenderingControl: Boolean get() = controlUrl("RenderingControl") != null

    fun controlUrl(serviceName: String): String? = service(serviceName)?.controlUrl

    // Picks the highest-versioned matching service and resolves its URLs against urlBase.
    fun service(serviceName: String): CastDlnaService? {
        // The trailing colon stops a longer service name from matching; the version is the text
        // after the last colon, so ':2' gives 2, and non-numeric or zero versions are skipped.
        val prefix = "urn:schemas-upnp-org:service:$serviceName:"
        val raw = services.asSequence()
            .filter { it.serviceType.startsWith(prefix) }
            .mapNotNull { service ->
                service.serviceType.substringAfterLast(':').toIntOrNull()
                    ?.takeIf { version -> version > 0 }
                    ?.let { version -> version to service }
            }
            .maxByOrNull { (version, _) -> version }
            ?.second
            ?: return null
        // If the control URL fails to resolve, the service counts as absent; a bad scpdUrl only
        // becomes null.
        val resolved = runCatching { resolveControlUrl(urlBase, raw.controlUrl) }.getOrNull() ?: return null
        return raw.copy(
            controlUrl = resolved,
            scpdUrl = raw.scpdUrl?.let { url -> runCatching { resolveControlUrl(urlBase, url) }.getOrNull() }
        )
    }

    companion object {
        @Throws(URISyntaxException::class)
        fun resolveControlUrl(base: String, path: String): String {
            val trimmedPath = path.trim()
            return URI(base).resolve(trimmedPath).toString()
        }
    }
}
