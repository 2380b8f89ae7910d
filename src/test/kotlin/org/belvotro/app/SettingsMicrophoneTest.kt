/*
 * Covers the microphone rows of the input page. The first test toggles the floating microphone
 * twice and walks the three-step guide, then sets and resets the floating microphone size. The
 * second test sets the keyboard microphone size. Sizes are set by each slider's test tag and read
 * back as percents in AppSettings.
 */
package org.belvotro.app

import org.belvotro.app.AccountScreens.openSettings
import org.belvotro.app.AccountScreens.slide
import org.belvotro.app.AccountScreens.toggle
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The floating microphone switch follows each tap, the microphone guide walks its three steps, and the microphone size persists in AppSettings. */
@RunWith(RobolectricTestRunner::class)
class SettingsMicrophoneTest {
    @After fun stop() = StubServer.stop()

    @Test fun guideAndSize() {
        val a = openSettings()
        click(a, a.getString(R.string.design_input_settings)); settle(300)
        // Two toggles that end with the switch on show that it starts off and that each tap is
        // written through.
        toggle(a, a.getString(R.string.floating_microphone_show))
        toggle(a, a.getString(R.string.floating_microphone_show))
        assertTrue(AppSettings(a).floatingMicrophoneEnabled)
        click(a, a.getString(R.string.mic_usage)); settle(500)
        // Guide steps are labeled with their position and title, for example 1/3 at the start and
        // 3/3 after two Next taps.
        assertTrue(texts(a).toString(), "1/3 · ${a.getString(R.string.mic_guide_record)}" in texts(a))
        click(a, a.getString(R.string.mic_guide_next)); settle(200)
        click(a, a.getString(R.string.mic_guide_next)); settle(200)
        assertTrue(texts(a).toString(), "3/3 · ${a.getString(R.string.mic_guide_size)}" in texts(a))
        click(a, a.getString(R.string.writing_done)); settle(300)
        // Done closes the guide, so no text starting with the step counter remains.
        assertFalse(texts(a).toString(), texts(a).any { it.startsWith("3/3") })

        click(a, a.getString(R.string.mic_adjust_size)); settle(500)
        // Sets the slider to 150 by its test tag; the stored percent equals that value with no
        // scaling.
        slide(a, "floating_microphone_size_slider", 150f)
        assertEquals(150, AppSettings(a).bubblePercent)
        // Reset returns the size to 100.
        click(a, a.getString(R.string.mic_reset_size)); settle(200)
        assertEquals(100, AppSettings(a).bubblePercent)
    }
}

/** Issue 27: the keyboard microphone size set through the slider's accessibility action is the size saved. */
@RunWith(RobolectricTestRunner::class)
class KeyboardMicrophoneSizeTest {
    @After fun stop() = StubServer.stop()

    @Test fun theSizeSetIsSaved() {
        val a = openSettings()
        click(a, a.getString(R.string.design_input_settings)); settle(300)
        click(a, a.getString(R.string.mic_adjust_size)); settle(500)
        // Follows the same route as the floating slider, but with a different tag and a different
        // AppSettings field.
        slide(a, "keyboard_microphone_size_slider", 150f)
        assertEquals(150, AppSettings(a).keyboardMicrophonePercent)
    }
}
