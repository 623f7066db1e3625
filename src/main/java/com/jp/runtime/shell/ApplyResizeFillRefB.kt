/*
 * Function object forwarding a Boolean resize-fill flag to the controller's applyResizeFill.
 */
package com.jp.runtime.shell

class ApplyResizeFillRefB(
    private val controller: EmbeddedFilmPlayerController
) : ((Boolean) -> Unit) {
    override fun invoke(enabled: Boolean) = controller.applyResizeFill(enabled)
}
