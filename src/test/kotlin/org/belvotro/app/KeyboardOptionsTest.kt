/*
 * Sets keyboard options through the settings screens, then binds the keyboard to a field and
 * checks that it honours them. The options chosen are Cheonjiin for Korean, English as the opening
 * language and a height slider at 120. The keys then type English first, the language key switches
 * to Cheonjiin, and every key's height is the base height scaled by the slider.
 */
package org.belvotro.app

import org.belvotro.app.AccountScreens.openSettings
import org.belvotro.app.AccountScreens.press
import org.belvotro.app.AccountScreens.slide
import org.belvotro.app.AccountScreens.texts
import org.belvotro.app.stubs.KeyboardHost
import org.belvotro.app.stubs.KeyboardHost.field
import org.belvotro.app.stubs.KeyboardHost.keyboard
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Options chosen in Settings › Input settings › Keyboard options shape the keyboard bound to another app's field. */
@RunWith(RobolectricTestRunner::class)
class KeyboardOptionsTest {
    @After fun stop() = StubServer.stop()

    @Test fun chosenOptionsReachTheKeyboard() {
        val a = openSettings()
        press(a, a.getString(R.string.design_input_settings))
        press(a, a.getString(R.string.design_keyboard_options))
        press(a, a.getString(R.string.keyboard_korean_chunjiin))
        press(a, a.getString(R.string.keyboard_opening_english))
        // Sets the slider to 120. The key-height check below reads this value as a percentage.
        slide(a, "keyboard_height_slider", 120f)
        press(a, a.getString(R.string.ui_close_b2eb))
        // The opening-language label is gone once the options page has closed.
        assertFalse(texts(a).toString(), a.getString(R.string.keyboard_opening_language) in texts(a))

        val field = field()
        val keyboard = keyboard(field)
        // This local press sends labels to the keyboard's keys and shadows the imported screen
        // press within this test.
        fun press(vararg labels: String) { KeyboardHost.press(keyboard, *labels); settle(200) }
        // Opens in English; Delete removes a committed letter; the language key gives Cheonjiin: ㄱ then ㅣㆍ is 가.
        press("h", "i", a.getString(R.string.keyboard_delete))
        // Typing h and i, then Delete, removes the committed i.
        assertEquals("h", field.text.toString())
        press(a.getString(R.string.keyboard_language_menu), "ㄱ", "ㅣ", "ㆍ")
        // The language key switches to Cheonjiin, so ㄱ, ㅣ, ㆍ adds 가 after the English h.
        assertEquals("h가", field.text.toString())
        // With density 1.0, 46 dp gives 46 px; 46 * 120 / 100 is 5520 / 100, which is 55 after
        // integer division.
        val keyHeight = (46 * a.resources.displayMetrics.density).toInt() * 120 / 100
        // distinct() must leave exactly one value, so every key button has that same height.
        assertEquals(listOf(keyHeight), KeyboardHost.views(keyboard).filterIsInstance<KeyboardKeyButton>().map { it.layoutParams.height }.distinct())
    }
}
