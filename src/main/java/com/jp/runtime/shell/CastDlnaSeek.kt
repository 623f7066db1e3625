/*
 * Seeks through the device's AVTransport service under the transport lock, returning false when
 * that service is absent.
 */
package com.jp.runtime.shell

import kotlinx.coroutines.sync.withLock

internal suspend fun CastDlnaClient.seek(
    device: CastDlnaDevice,
    positionMillis: Long,
    keepPaused: Boolean
): Boolean = device.service("AVTransport")?.let { transport ->
    transportLock.withLock {
        seekController.seek(transport, positionMillis, keepPaused)
    }
} ?: false
