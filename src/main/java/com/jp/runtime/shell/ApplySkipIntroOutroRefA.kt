/*
 * Function object passing the enabled flag and intro and outro values unchanged to the
 * controller's applySkipIntroOutro.
 */
package com.jp.runtime.shell

class ApplySkipIntroOutroRefA(
    private val controller: EmbeddedFilmPlayerController
) : ((Boolean, Int, Int) -> Unit) {
    override fun invoke(enabled: Boolean, intro: Int, outro: Int) = controller.applySkipIntroOutro(enabled, intro, outro)
}
