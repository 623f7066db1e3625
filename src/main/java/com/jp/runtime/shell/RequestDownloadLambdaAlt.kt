/*
 * Same as RequestDownloadLambda: each invoke triggers requestDownload on the captured controller.
 */
package com.jp.runtime.shell

/** Function reference to [EmbeddedFilmPlayerController.requestDownload]. */
class RequestDownloadLambdaAlt(
  private val controller: EmbeddedFilmPlayerController,
) : Function0<Unit> {
  override fun invoke() {
    controller.requestDownload()
  }
}
