/*
 * Checks under Robolectric, with a plain Application, that the app name string resolves and that
 * the shell module's host mark drawable keeps a fixed resource id and loads.
 */
package com.jp.app

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun appStringAndShellDrawableResolve() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("JP", context.getString(R.string.app_name))
        // The id is pinned to an exact value, so any renumbering of the shell's resources fails
        // this test.
        assertEquals(0x7008017b, com.jp.runtime.shell.R.drawable.jp_host_mark)
        assertNotNull(context.getDrawable(com.jp.runtime.shell.R.drawable.jp_host_mark))
    }
}
