/*
 * One-argument callable that passes the given flag straight to the controller's setFullscreen and
 * returns Unit.
 */
package com.jp.runtime.shell

/** Function reference to [EmbeddedFilmPlayerController.setFullscreen]. */
class SetFullscreenLambda(
  private val controller: EmbeddedFilmPlayerController,
) : Function1<Boolean, Unit> {
  override fun invoke(fullscreen: Boolean) {
    controller.setFullscreen(fullscreen)
  }
}
