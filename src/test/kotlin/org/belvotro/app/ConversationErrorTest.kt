/*
 * Opens the screen for an account with no microcredits and finishes a Korean turn. It checks that
 * the insufficient-credits message shows, that the turn is cancelled on the server and that no
 * English translation appears.
 */
package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** A turn the server refuses (no credits left) shows the refusal on the turn and is cancelled on the server. */
@RunWith(RobolectricTestRunner::class)
class ConversationErrorTest {
    private var screen: ActivityController<ConversationActivity>? = null
    @After fun stop() = ConversationHost.close(screen)

    @Test fun refusedTurnShowsWhyAndIsCancelled() {
        // The trailing lambda is open's account argument, so microcredits is zero before home
        // starts.
        val activity = ConversationHost.open { it.microcredits = 0 }.also { screen = it }.get()
        click(activity, activity.getString(R.string.conversation_speak_korean))
        settle(2_000)
        click(activity, activity.getString(R.string.conversation_done_speaking))
        val message = activity.getString(R.string.credits_insufficient)
        // Waits for both the message and a cancel request, since the two need not arrive together.
        settle(10_000) { message in texts(activity) && StubServer.log.any { it.endsWith("/cancel") } }
        assertTrue(texts(activity).toString(), message in texts(activity))
        // The regex accepts any turn id made of letters, digits and hyphens, since the id is not
        // known here.
        assertTrue(StubServer.log.toString(), StubServer.log.any { it.matches(Regex("POST voice-server.example/v1/conversations/[A-Za-z0-9-]+/cancel")) })
        // No text with the [en] prefix means no translation was shown for the refused turn.
        assertFalse(texts(activity).any { it.startsWith("[en] ") })
    }
}
