/*
 * Zero-argument callable that calls requestDownload on the held controller each time it is
 * invoked.
 */
package com.jp.runtime.shell

/** Function reference to [EmbeddedFilmPlayerController.requestDownload]. */
class RequestDownloadLambda(
  private val controller: EmbeddedFilmPlayerController,
) : Function0<Unit> {
  override fun invoke() {
    controller.requestDownload()
  }
}
