/*
 * Pairs a host external root directory with a status file.
 */
package com.jp.runtime.web

import java.io.File

internal data class RuntimeUpdateStatusLocation(
        val hostExternalRoot: File,
        val statusFile: File
)
