/*
 * Outcome of a cast run: final verdict, whether anything was sent, and the chosen line.
 */
package com.jp.runtime.shell

data class CastOnlineResult(
    val verdict: CastAttemptVerdict,
    val attempted: Boolean,
    val resolvedLineKey: String?
)
