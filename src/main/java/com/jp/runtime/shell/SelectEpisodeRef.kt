/*
 * Function object forwarding a chosen episode item to the controller's selectEpisode.
 */
package com.jp.runtime.shell

class SelectEpisodeRef(
    private val controller: EmbeddedFilmPlayerController
) : ((ChromeEpisodeItem) -> Unit) {
    override fun invoke(item: ChromeEpisodeItem) = controller.selectEpisode(item)
}
