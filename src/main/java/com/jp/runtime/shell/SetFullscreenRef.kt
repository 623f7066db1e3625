/*
 * Function object forwarding a fullscreen on or off request to the controller's setFullscreen.
 */
package com.jp.runtime.shell

class SetFullscreenRef(
    private val controller: EmbeddedFilmPlayerController
) : ((Boolean) -> Unit) {
    override fun invoke(fullscreen: Boolean) = controller.setFullscreen(fullscreen)
}
