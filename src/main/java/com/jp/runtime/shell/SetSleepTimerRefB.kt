/*
 * Function object forwarding a nullable minute count to the controller's setSleepTimer.
 */
package com.jp.runtime.shell

class SetSleepTimerRefB(
    private val controller: EmbeddedFilmPlayerController
) : ((Int?) -> Unit) {
    override fun invoke(minutes: Int?) = controller.setSleepTimer(minutes)
}
