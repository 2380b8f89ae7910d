/*
 * Starts a Korean turn with a slow translation and leaves the screen once the turn has been
 * posted. It then checks that the only turn is cancelled on the server and that the conversation
 * session is no longer active.
 */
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

/** Leaving the screen while a turn is being translated ends the conversation and cancels that turn on the server. */
@RunWith(RobolectricTestRunner::class)
class ConversationCancelTest {
    private var screen: ActivityController<ConversationActivity>? = null
    @After fun stop() = ConversationHost.close(screen)

    @Test fun leavingWhileTranslatingCancelsTheTurn() {
        // A 5_000 ms translation is set in before, so the turn is still on the server when the
        // screen is left.
        val activity = ConversationHost.open(before = { StubServer.api.conversation.translationMillis = 5_000 }).also { screen = it }.get()
        click(activity, activity.getString(R.string.conversation_speak_korean))
        settle(2_000)
        click(activity, activity.getString(R.string.conversation_done_speaking))
        // Leaving only tests cancellation after the turn was posted, so the test waits for that
        // request.
        settle(5_000) { "POST voice-server.example/v1/conversations" in StubServer.log }
        // The user leaves the screen while the server is still translating.
        screen!!.pause().stop()
        // Cancellation follows the stop asynchronously, so the wait ends at any log entry ending
        // in /cancel, bounded by 4_000.
        settle(4_000) { StubServer.log.any { it.endsWith("/cancel") } }
        // single() also asserts that exactly one turn reached the server.
        val id = StubServer.api.results.keys.single()
        assertTrue(StubServer.log.toString(), "POST voice-server.example/v1/conversations/$id/cancel" in StubServer.log)
        assertEquals(setOf(id), StubServer.api.cancelled)
        assertFalse(ConversationSession.isActive())
    }
}
