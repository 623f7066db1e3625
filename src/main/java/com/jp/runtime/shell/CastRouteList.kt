/*
 * Ranks discovered DLNA renderers and keeps at most one per non-blank address in a shared map. It
 * prefers a remembered selection, otherwise the highest-scoring device, and updates the map and
 * the selection in place.
 */
package com.jp.runtime.shell

internal fun castDeviceScore(device: CastDlnaDevice): Int {
    // AV transport outweighs everything else: 8 alone beats rendering control plus a real name (1
    // + 4 = 5), so a full device scores 13.
    var score = if (device.hasAvTransport) 8 else 0
    if (device.hasRenderingControl) score += 1
    val name = device.friendlyName.trim()
    if (name.isNotEmpty() && !name.equals("smart tv", true) && !CastDeviceLabels.isGenericName(name)) {
        score += 4
    }
    return score
}

internal fun normalizeCastUdn(udn: String, fallback: String = udn): String {
    val clean = udn.trim().let {
        if (it.startsWith("uuid:", true)) it.substring(5).trim() else it
    }
    return clean.ifEmpty { fallback }
}

internal fun preferCastDevice(current: CastDlnaDevice, candidate: CastDlnaDevice): CastDlnaDevice =
    if (castDeviceScore(candidate) > castDeviceScore(current)) candidate else current

internal fun rememberCastDevice(
    devices: MutableMap<String, CastDlnaDevice>,
    candidate: CastDlnaDevice,
    selectedId: CastDlnaDevice?,
    selectedWasVisibleBeforePreference: Boolean,
): CastDlnaDevice? {
    if (!candidate.hasAvTransport) return selectedId
    val host = candidate.address.trim()
    if (host.isEmpty()) {
        devices[candidate.id] = candidate
        return selectedId
    }
    // A selection already visible at this address wins even over a higher-scoring candidate; on a
    // tie, the fold keeps the earlier device.
    val preferred = if (selectedWasVisibleBeforePreference && selectedId?.address == host) {
        selectedId
    } else {
        devices.values.filter { it.address == host }.fold(candidate, ::preferCastDevice)
    }
    devices.keys.filter { devices[it]?.address == host && it != preferred.id }.forEach(devices::remove)
    devices[preferred.id] = preferred
    return if (selectedId?.address == host) preferred else selectedId
}
