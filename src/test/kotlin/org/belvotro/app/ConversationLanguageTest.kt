package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost.texts
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** On a phone, each panel's language button names that panel's language (Korean and English by default). */
@RunWith(RobolectricTestRunner::class)
class ConversationLanguageTest {
    private var screen: ActivityController<ConversationActivity>? = null
    @After fun stop() = ConversationHost.close(screen)

    @Test fun panelLanguageButtonsNameTheirLanguages() {
        val activity = ConversationHost.open().also { screen = it }.get()
        val shown = texts(activity)
        assertTrue(shown.toString(), "상대 언어: 한국어" in shown && "상대 언어: English" in shown)
    }
}
