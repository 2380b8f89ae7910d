package org.belvotro.app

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
import org.robolectric.android.controller.ActivityController

/** Leaving the screen while a turn is being recorded ends the conversation, cancels that turn on the server and sends no audio. */
@RunWith(RobolectricTestRunner::class)
class ConversationCancelTest {
    private var screen: ActivityController<ConversationActivity>? = null
    @After fun stop() = ConversationHost.close(screen)

    @Test fun leavingWhileRecordingCancelsTheTurn() {
        val activity = ConversationHost.open().also { screen = it }.get()
        click(activity, activity.getString(R.string.conversation_speak_korean))
        settle(1_000)
        // The user leaves the screen mid-turn.
        screen!!.pause().stop()
        settle(3_000) { StubServer.log.any { it.endsWith("/cancel") } }
        val cancel = StubServer.log.single { it.endsWith("/cancel") }
        assertTrue(cancel, cancel.matches(Regex("POST voice-server.example/v1/conversations/[A-Za-z0-9-]+/cancel")))
        assertEquals(1, StubServer.api.cancelled.size)
        assertFalse("POST voice-server.example/v1/conversations" in StubServer.log)
        assertFalse(ConversationSession.isActive())
    }
}
