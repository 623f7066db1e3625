/*
 * Writes a throwable's class name, message and stack trace as a JSON crash report in a crash
 * directory, and lets a later call read that report once. write truncates each text field (80,
 * 1000 and 2000 characters) and goes through a temporary file and a rename, so the target is
 * replaced in one step. If the rename fails, it writes the target directly. consume returns null
 * when the file is absent, unreadable, blank or not valid JSON.
 */
package com.jp.runtime.web

import org.json.JSONObject
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant

// Persists a native crash report on disk until it is consumed
internal object NativeCrashLog {
    const val FILE_NAME = "jp-native-crash.json"

    fun write(
        crashDir: File,
        throwable: Throwable,
        occurredAt: Long = System.currentTimeMillis(),
    ) {
        // Creates the directory first so the temporary file write does not fail when crashDir is
        // missing.
        crashDir.mkdirs()
        val stackWriter = StringWriter()
        val printer = PrintWriter(stackWriter)
        throwable.printStackTrace(printer)
        printer.flush()
        val payload = JSONObject()
            .put("type", "native_crash")
            .put("severity", "fatal")
            .put("code", throwable.javaClass.simpleName.take(80))
            .put("message", throwable.toString().take(1000))
            .put("occurred_at", Instant.ofEpochMilli(occurredAt).toString())
            .put("context", JSONObject().put("stack", stackWriter.toString().take(2000)))

        val target = File(crashDir, FILE_NAME)
        val temporary = File(crashDir, "$FILE_NAME.tmp")
        temporary.writeText(payload.toString())
        // If the rename fails, the report is written straight to the target and the leftover
        // temporary file is removed.
        if (!temporary.renameTo(target)) {
            target.writeText(payload.toString())
            temporary.delete()
        }
    }

    fun consume(crashDir: File): JSONObject? {
        val file = File(crashDir, FILE_NAME)
        if (!file.isFile) return null
        val raw = runCatching { file.readText() }.getOrNull()
        // Deletes the file before parsing, so even a corrupt report is consumed and not returned
        // by the next call.
        file.delete()
        return raw.takeUnless { it.isNullOrBlank() }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
    }
}
