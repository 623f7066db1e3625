/*
 * Ends a fullscreen settle animation by handing the stored commit and direction to the controller.
 */
package com.jp.runtime.shell

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class FsSettleAnimatorListener(
        private val token: Int,
        private val controller: EmbeddedShortPlayerController,
        private val commit: Boolean,
        private val direction: Int
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // A newer settle animation replaces this one
            if (token != controller.fsSettleToken) return
            controller.finishFsSettle(commit, direction)
        }
    }
