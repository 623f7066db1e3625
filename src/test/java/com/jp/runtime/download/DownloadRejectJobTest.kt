/*
 * Sends malformed download commands through DownloadTestHost and checks the rejection code of
 * each. No media server is started, because no case reaches a transfer.
 */
package com.jp.runtime.download

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadRejectJobTest {
    @Test
    fun unknownActionsAndMissingContentIdsAreRejectedWithTheirCodes() {
        DownloadTestHost.bind()
        // Asserts the shared rejection shape (ok false, event command_rejected) before handing
        // back the error code, so each line below compares only the code.
        fun rejected(reply: org.json.JSONObject): String {
            assertFalse(reply.getBoolean("ok"))
            assertEquals("command_rejected", reply.getString("event"))
            return reply.getString("error")
        }
        assertEquals("unsupported_action", rejected(DownloadTestHost.command("export")))
        assertEquals("contentId_missing", rejected(DownloadTestHost.command("remove")))
        // An add that has a url and a title but no contentId fails on the id check.
        assertEquals("contentId_missing", rejected(DownloadTestHost.command("add", "url" to "http://127.0.0.1/a.mp4", "title" to "片")))
        assertEquals("url_missing", rejected(DownloadTestHost.add("work:4:e1", "")))
        // An ftp URL is refused with download_url_invalid, while an empty url gives url_missing
        // above.
        assertEquals("download_url_invalid", rejected(DownloadTestHost.add("work:4:e1", "ftp://127.0.0.1/a.mp4")))
        assertEquals("download_not_found", rejected(DownloadTestHost.command("resume", "contentId" to "work:4:none")))
        // A rejection still echoes the requestId that command builds from the action, here r-
        // followed by resume.
        assertEquals("r-resume", DownloadTestHost.command("resume", "contentId" to "work:4:none").getString("request_id"))
    }
}
