/*
 * Finds the finished file of a plain-file download: each content id has its own folder (named by
 * directoryName) holding either the muxed video.mp4 or a local playlist over its numbered
 * segments. The offline player tries this file before the download cache.
 */
package com.jp.runtime.download

import android.content.Context
import com.jp.runtime.download.JpFileDownloadsKt.directoryName
import java.io.File

internal object JpFileDownloads {
    private const val ROOT = "file-downloads"

    /** The muxed video when it is there and not empty, else the local playlist, else null. */
    fun playableFile(context: Context, contentId: String): File? {
        val folder = File(File(context.noBackupFilesDir, ROOT), directoryName(contentId))
        return File(folder, "video.mp4").takeIf { it.isFile && it.length() > 0L }
            ?: File(folder, "index.m3u8").takeIf { it.isFile }
    }

    fun isPlayable(context: Context, contentId: String): Boolean = playableFile(context, contentId) != null
}
