package org.belvotro.app

import org.belvotro.app.AccountScreens.openSettings
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Realtime dictation can be chosen only when the server lists it as entitled for the account'\''s plan. */
@RunWith(RobolectricTestRunner::class)
class SettingsDictationModeTest {
    @After fun stop() = StubServer.stop()

    @Test fun realtimeNeedsAnEntitledPlan() {
        val a = openSettings()
        // A tone kept from before AI cleanup was turned off is not what recording uses.
        AppSettings(a).writingMode = "tone"; AppSettings(a).inputAiCleanupEnabled = false
        click(a, a.getString(R.string.design_input_settings)); settle(300)
        click(a, a.getString(R.string.dictation_mode_title)); settle(1000)
        val realtime = a.getString(R.string.dictation_realtime)
        assertTrue(texts(a).toString(), a.getString(R.string.dictation_plan_required) in texts(a))
        assertTrue(runCatching { click(a, realtime) }.isFailure)
        assertEquals("standard", AppSettings(a).dictationMode)

        StubServer.api.accounts.getValue("ada@example.com").plan = "pro"
        click(a, a.getString(R.string.keyboard_mode_retry)); settle(1500)
        click(a, realtime); settle(300)
        assertEquals("realtime", AppSettings(a).dictationMode)
        assertTrue(texts(a).toString(), a.getString(R.string.dictation_realtime_help) in texts(a))
    }
}
