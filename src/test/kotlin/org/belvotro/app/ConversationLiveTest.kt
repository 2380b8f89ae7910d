/*
 * Saves realtime recognition in the settings, opens the screen for a pro account and runs an
 * English turn. It checks the current-recognition label and the Korean translation, then checks
 * that the turn went over live-conversations and not the recorded POST and that its recognition
 * mode is realtime.
 */
package org.belvotro.app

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
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Realtime recognition on a paid plan: the turn streams over the live socket and comes back translated. */
@RunWith(RobolectricTestRunner::class)
class ConversationLiveTest {
    private var screen: ActivityController<ConversationActivity>? = null
    @After fun stop() = ConversationHost.close(screen)

    @Test fun realtimeTurnGoesThroughTheLiveSocket() {
        // Realtime recognition was chosen earlier and is kept in the settings.
        val activity = ConversationHost.open(before = {
            AppSettings(RuntimeEnvironment.getApplication()).conversationRecognitionMode = "realtime"
        }) { it.plan = "pro" }.also { screen = it }.get()
        // The label is built from the same two strings the screen formats, so it matches only when
        // realtime is the current mode.
        assertTrue(texts(activity).toString(), activity.getString(R.string.conversation_current_recognition,
            activity.getString(R.string.dictation_realtime)) in texts(activity))

        click(activity, activity.getString(R.string.conversation_speak_english))
        settle(2_000)
        click(activity, activity.getString(R.string.conversation_done_speaking))
        // Waits up to 10_000 for the translation into Korean, marked by the [ko] prefix.
        settle(10_000) { texts(activity).any { it.startsWith("[ko] stand-in speech of ") } }
        assertTrue(texts(activity).toString(), texts(activity).any { it.startsWith("[ko] stand-in speech of ") })
        // The live socket is opened with a GET on live-conversations.
        assertTrue("GET voice-server.example/v1/live-conversations" in StubServer.log)
        // The absence of a POST to conversations shows the recorded path was not used.
        assertFalse("POST voice-server.example/v1/conversations" in StubServer.log)
        // single() also asserts that there is just one turn.
        assertEquals("realtime", StubServer.api.results.values.single().getString("recognition_mode"))
    }
}
