package org.belvotro.app

import org.belvotro.app.AccountScreens.openSettings
import org.belvotro.app.AccountScreens.toggle
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.bounds
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.scrollToEnd
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.tap
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings hub opens each of its pages, and the history page'\''s changes persist in AppSettings. */
@RunWith(RobolectricTestRunner::class)
class SettingsHubTest {
    @After fun stop() = StubServer.stop()

    @Test fun eachPageOpensAndHistoryChangesPersist() {
        val a = openSettings()
        fun open(page: Int, shows: Int) {
            click(a, a.getString(page)); settle(300)
            assertTrue(texts(a).toString(), a.getString(shows) in texts(a))
            a.onBackPressedDispatcher.onBackPressed(); settle(300)
        }
        open(R.string.design_input_settings, R.string.design_writing_mode)
        open(R.string.design_language_settings, R.string.ui_recognition_language_3820)
        open(R.string.ui_account_and_app_9438, R.string.ui_check_for_updates_9b8d)
        open(R.string.ui_advanced_features, R.string.setup_title)

        click(a, a.getString(R.string.ui_personalization_and_history_1b7d)); settle(300)
        val history = AppSettings(a).recordHistory
        toggle(a, a.getString(R.string.ui_save_history_for_improvement_947d))
        assertEquals(!history, AppSettings(a).recordHistory)
    }
}

/** The settings page's Back returns to the home tab with its tab bar. */
@RunWith(RobolectricTestRunner::class)
class SettingsBackTest {
    @After fun stop() = StubServer.stop()

    @Test fun backFromSettingsShowsTheHomeTab() {
        val a = openSettings()
        VoiceDevice().press(a, a.getString(R.string.design_back)); settle(300)
        assertTrue(texts(a).toString(), a.getString(R.string.design_writing_page) in texts(a))
        assertTrue(texts(a).toString(), texts(a).containsAll(listOf(a.getString(R.string.design_home), a.getString(R.string.ui_settings_7ea9))))
    }
}

/** Home's keyboard "Enable" opens the input page once; Settings shown again later opens on its menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsInputPageTest {
    @After fun stop() = StubServer.stop()

    @Test fun theInputPageOpensOnceFromHome() {
        StubServer.start()
        val a = RobolectricHost.startHome()
        click(a, a.getString(R.string.ui_enable_00f7)); settle(300)
        assertTrue(texts(a).toString(), a.getString(R.string.design_writing_mode) in texts(a))
        a.onBackPressedDispatcher.onBackPressed(); settle(300)
        click(a, a.getString(R.string.design_account_manage)); settle(300)
        a.onBackPressedDispatcher.onBackPressed(); settle(300)
        assertTrue(texts(a).toString(), a.getString(R.string.design_input_settings) in texts(a) && a.getString(R.string.design_writing_mode) !in texts(a))
    }
}

/** About, on the account and app page, shows the app's version. */
@RunWith(RobolectricTestRunner::class)
class SettingsAboutTest {
    @After fun stop() = StubServer.stop()

    @Test fun aboutShowsTheVersion() {
        val a = openSettings()
        click(a, a.getString(R.string.ui_account_and_app_9438)); settle(300)
        click(a, a.getString(R.string.ui_about_09c3)); settle(300)
        assertTrue(texts(a).toString(), BuildConfig.VERSION_NAME in texts(a))
        click(a, a.getString(android.R.string.ok)); settle(300)
        assertTrue(texts(a).toString(), BuildConfig.VERSION_NAME !in texts(a))
    }
}

/** Issue 27: on a phone the tab bar lies at the bottom of the screen, below the tab's content, and hides none of it from a finger. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneTabBarTest {
    @After fun stop() = StubServer.stop()

    @Test fun theBarLiesBelowTheContent() {
        StubServer.start()
        val a = RobolectricHost.startHome()
        val bar = bounds(a, a.getString(R.string.ui_settings_7ea9))
        assertTrue("$bar", bounds(a, "Belvotro").bottom <= bar.top && bar.bottom > a.window.decorView.height * 0.9f)
        tap(a, a.getString(R.string.ui_settings_7ea9)); tap(a, a.getString(R.string.design_input_settings))
        tap(a, a.getString(R.string.design_back))
        assertTrue(texts(a).toString(), a.getString(R.string.design_language_settings) in texts(a))
        // A long page's last row scrolls into view above the bar.
        tap(a, a.getString(R.string.design_input_settings)); scrollToEnd(a); tap(a, a.getString(R.string.mic_adjust_size))
        assertTrue(texts(a).toString(), a.getString(R.string.mic_keyboard_size) in texts(a))
    }
}
