/*
 * Pairs an attempt's verdict with whether its SOAP request was accepted.
 */
package com.jp.runtime.shell

data class CastAttemptResult(
    val verdict: CastAttemptVerdict,
    val soapAccepted: Boolean
)
