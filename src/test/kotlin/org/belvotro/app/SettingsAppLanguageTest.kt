/*
 * Picks Korean on the app language row of the account and app page, then checks that both the
 * platform's LocaleManager and AppLanguages report "ko".
 */
package org.belvotro.app

import org.belvotro.app.AccountScreens.openSettings
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app language chosen on the app page becomes the app'\''s locale and its texts. */
@RunWith(RobolectricTestRunner::class)
class SettingsAppLanguageTest {
    @After fun stop() = StubServer.stop()

    @Test fun appLanguageApplies() {
        val a = openSettings()
        click(a, a.getString(R.string.ui_account_and_app_9438)); settle(300)
        // The row's label joins the setting name and its current value, so this match works only
        // while the system default is selected.
        click(a, "${a.getString(R.string.app_language)} · ${a.getString(R.string.language_system)}"); settle(500)
        // A longer settle gives the locale change time to apply before the asserts read it.
        click(a, "한국어"); settle(1000)
        assertEquals("ko", a.getSystemService(android.app.LocaleManager::class.java).applicationLocales.toLanguageTags())
        assertEquals("ko", AppLanguages.getLanguage())
    }
}
