package org.belvotro.app

import org.belvotro.app.AccountScreens.press
import org.belvotro.app.stubs.RobolectricHost.texts
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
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

/** Issue 27: on a phone a panel's language menu offers English too, so the English panel can leave it and come back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConversationEnglishTest {
    private var screen: ActivityController<ConversationActivity>? = null
    @After fun stop() = ConversationHost.close(screen)

    @Test fun theEnglishPanelReturnsToEnglish() {
        val activity = ConversationHost.open().also { screen = it }.get()
        // An open popup asks for a frame on every frame; paused, the choreographer draws them as time passes.
        ShadowChoreographer.setPaused(true)
        for ((from, to) in listOf("English" to "日本語", "日本語" to "English")) {
            press(activity, "상대 언어: $from"); press(activity, to)
            assertTrue(texts(activity).toString(), "상대 언어: $to" in texts(activity))
        }
    }
}
