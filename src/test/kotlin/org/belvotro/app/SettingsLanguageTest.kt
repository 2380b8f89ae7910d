/*
 * Walks the languages page: picks Japanese for speaking and English for writing, and checks the
 * stored values and the row texts. It then chooses to keep the original language and checks that
 * translation is off again.
 */
package org.belvotro.app

import org.belvotro.app.AccountScreens.openSettings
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

/** Speaking and writing languages chosen on the languages page persist in AppSettings and show on its rows. */
@RunWith(RobolectricTestRunner::class)
class SettingsLanguageTest {
    @After fun stop() = StubServer.stop()

    @Test fun speakingAndWritingLanguagesPersist() {
        val a = openSettings()
        click(a, a.getString(R.string.design_language_settings)); settle(300)
        click(a, a.getString(R.string.ui_recognition_language_3820)); settle(500)
        click(a, "日本語"); settle(500)
        // Picking a language by its visible name stores a locale tag; Japanese is stored as ja-JP.
        assertEquals("ja-JP", AppSettings(a).locale)
        click(a, a.getString(R.string.ui_writing_language_ee0b)); settle(500)
        click(a, "English"); settle(500)
        // Choosing a writing language turns translation on and stores the short code "en".
        assertTrue(AppSettings(a).translate)
        assertEquals("en", AppSettings(a).writingLanguage)
        val shown = texts(a)
        // Both rows now show the chosen names, so each name appears among the visible texts.
        assertTrue(shown.toString(), "日本語" in shown && "English" in shown)
        // Keeping the original language turns translation off again.
        click(a, a.getString(R.string.ui_writing_language_ee0b)); settle(500)
        click(a, a.getString(R.string.ui_keep_original_language_f429)); settle(500)
        assertFalse(AppSettings(a).translate)
    }
}
