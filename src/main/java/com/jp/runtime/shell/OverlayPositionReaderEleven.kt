/*
 * Reads playback position in milliseconds from the bridge when invoked.
 */
package com.jp.runtime.shell

internal class OverlayPositionReaderEleven(private val bridge: OfflinePlaybackBridge) : () -> Long {
    override fun invoke(): Long = bridge.positionMs()
}
