/*
 * Fetches the device at an SSDP location and passes it on only if it has AV transport and the
 * session accepts it.
 */
package com.jp.runtime.shell

internal suspend fun handleSsdpLocation(
    session: CastDiscoverySession,
    location: String,
    onDevice: (CastDlnaDevice) -> Unit,
    client: CastDlnaClient
) {
    // Any exception while fetching becomes null and is reported as a failure.
    val device = runCatching { client.fetchDevice(location) }.getOrNull()
    when {
        device == null -> session.failed(location)
        !device.hasAvTransport -> Unit
        session.remember(device) -> onDevice(device)
        else -> Unit
    }
}
