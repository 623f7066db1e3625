/*
 * Binds offline playback to a TextureView surface once it becomes available through
 * bindOfflineSurface. When the surface is destroyed it stores the bridge's playback position in
 * rebindPositionMs, the same holder given to bindOfflineSurface, then releases the offline bridge
 * and the controller's surface.
 */
package com.jp.runtime.shell

import android.graphics.SurfaceTexture
import android.view.TextureView
import kotlin.jvm.internal.Ref

class OfflineSurfaceListener(
    private val generation: Long,
    private val controller: EmbeddedFilmPlayerController,
    private val next: PlaybackRequest,
    private val contentId: String,
    private val rebindPositionMs: Ref.LongRef
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) =
        bindOfflineSurface(generation, controller, next, contentId, rebindPositionMs, texture)

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // A negative reported position is clamped to 0.
        rebindPositionMs.element = OfflinePlaybackBridge.INSTANCE.positionMs().coerceAtLeast(0L)
        OfflinePlaybackBridge.INSTANCE.release()
        controller.releaseOfflineSurface()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
