/*
 * Starts playback through a device's AVTransport service while holding the client's transport
 * lock, so transport calls cannot interleave. It reuses the metadata attempt remembered for this
 * device, format and shapes, and lets the starter store a new attempt under that key. A device
 * without AVTransport yields FAILED.
 */
package com.jp.runtime.shell

import kotlinx.coroutines.sync.withLock

suspend fun CastDlnaClient.play(
    device: CastDlnaDevice,
    contentUrl: String,
    mimeType: String,
    shapes: List<CastMetadataShape>,
    title: String,
    replaceActiveItem: Boolean,
    onPlayAcknowledged: (CastPlaybackStart) -> Unit
): CastPlayResult = device.service("AVTransport")?.let { transport ->
    transportLock.withLock {
        val mediaProfile = CastMediaProfile.resolve(contentUrl, mimeType)
        // Unknown profiles all share the stream label, so they share one key per device and shape
        // list.
        val formatLabel = mediaProfile?.formatLabel ?: "stream"
        // Keyed by device, media format and metadata shapes.
        val preferenceKey = "${device.id}|$formatLabel|${shapes.joinToString()}"
        val playbackStarter = CastPlaybackStarter(
            invokeSoap = { action, args, resultTag -> soapCall(transport, action, args, resultTag) },
            metadataPreferences = { attempt -> metadataPreferences[preferenceKey] = attempt }
        )
        val attemptPreference = metadataPreferences[preferenceKey]
        playbackStarter.play(
            contentUrl,
            title,
            mimeType,
            replaceActiveItem,
            shapes,
            attemptPreference,
            onPlayAcknowledged
        )
    }
} ?: CastPlayResult.FAILED
