/*
 * Pairs a SOAP reply kind with its body, parsing errorCode on each read.
 */
package com.jp.runtime.shell

internal data class CastSoapReply(val kind: CastSoapKind, val body: String? = null) {
    val errorCode: String? get() = body?.let { CastDlnaXml.firstTag(it, "errorCode") }
}
