/*
 * Checks that the writing mode row can be used only while AI cleanup is on. It then picks the tone
 * mode and its strong strength.
 */
package org.belvotro.app

import org.belvotro.app.AccountScreens.openSettings
import org.belvotro.app.AccountScreens.selected
import org.belvotro.app.AccountScreens.toggle
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The writing mode can be chosen only while AI cleanup is on; mode and tone strength persist in AppSettings. */
@RunWith(RobolectricTestRunner::class)
class SettingsWritingModeTest {
    @After fun stop() = StubServer.stop()

    @Test fun writingModeFollowsTheAiCleanupSwitch() {
        val a = openSettings()
        click(a, a.getString(R.string.design_input_settings)); settle(300)
        val cleanup = a.getString(R.string.input_ai_cleanup)
        // The starting state is not assumed; cleanup is switched off first if it is on.
        if (AppSettings(a).inputAiCleanupEnabled) toggle(a, cleanup)
        assertFalse(AppSettings(a).inputAiCleanupEnabled)
        // With cleanup off the row cannot be clicked, so the click helper throws and runCatching
        // records the failure.
        assertTrue(runCatching { click(a, a.getString(R.string.design_writing_mode)) }.isFailure)
        toggle(a, cleanup)
        assertTrue(AppSettings(a).inputAiCleanupEnabled)
        click(a, a.getString(R.string.design_writing_mode)); settle(500)
        click(a, a.getString(R.string.writing_tone)); settle(500)
        assertEquals("tone", AppSettings(a).writingMode)
        click(a, a.getString(R.string.writing_strong)); settle(300)
        // The strong option is stored as strength 3, and its row reports itself as selected.
        assertEquals(3, AppSettings(a).toneStrength)
        assertEquals(true, selected(a, a.getString(R.string.writing_strong)))
    }
}
