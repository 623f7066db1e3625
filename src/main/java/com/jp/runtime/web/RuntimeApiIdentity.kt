/*
 * Pairs an installation id string with a credential string; data-class equality compares both.
 */
package com.jp.runtime.web

data class RuntimeApiIdentity(
    val installationId: String,
    val credential: String,
)
