package org.belvotro.app

import java.util.Locale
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

/** A recorded (Whisper) turn: the Korean speaker talks, the server translates, the English side hears it read aloud. */
@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    private var screen: ActivityController<ConversationActivity>? = null
    @After fun stop() = ConversationHost.close(screen)

    @Test fun recordedTurnIsTranslatedAndReadAloud() {
        val activity = ConversationHost.open().also { screen = it }.get()
        click(activity, activity.getString(R.string.conversation_speak_korean))
        settle(2_000)
        StubServer.api.conversation.translationMillis = 3_000
        click(activity, activity.getString(R.string.conversation_done_speaking))
        // Until the server answers, the card says the turn is on its way.
        settle(1_000)
        assertTrue(texts(activity).toString(), texts(activity).any { it == activity.getString(R.string.conversation_translating) ||
            it == activity.getString(R.string.conversation_translation_queued) })
        settle(10_000) { texts(activity).any { it.startsWith("[en] stand-in speech of ") } }
        val translation = texts(activity).first { it.startsWith("[en] stand-in speech of ") }
        // The original (the speaker's panel) and the translation the server computed from the recorded audio.
        assertTrue(texts(activity).toString(), translation.removePrefix("[en] ") in texts(activity))
        // The translated card offers to be read aloud; it is not the listener's own words.
        assertTrue(texts(activity).toString(), "Listen" in texts(activity) && "You said" !in texts(activity))
        val turn = StubServer.api.results.values.single()
        assertEquals("ko", turn.getString("source_language"))
        assertEquals(translation, turn.getString("final_text"))
        assertTrue("POST voice-server.example/v1/conversations" in StubServer.log)

        click(activity, translation)
        settle(1_000)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(translation, tts.lastSpokenText)
        assertEquals(Locale.US, tts.currentLanguage)
        // Playback ends and the speakers can talk again.
        assertTrue(texts(activity).toString(), activity.getString(R.string.conversation_speak_korean) in texts(activity))
    }
}
