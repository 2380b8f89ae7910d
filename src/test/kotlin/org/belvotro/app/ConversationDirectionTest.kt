/*
 * Has the server ask which way a turn goes, then speaks on the English panel. It checks that the
 * Korean translation appears, that the direction endpoint was called for that turn and that the
 * turn's source language is English.
 */
package org.belvotro.app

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
import org.robolectric.android.controller.ActivityController

/** The server asks which way a turn goes; the app confirms the speaker's side and shows the translation. */
@RunWith(RobolectricTestRunner::class)
class ConversationDirectionTest {
    private var screen: ActivityController<ConversationActivity>? = null
    @After fun stop() = ConversationHost.close(screen)

    @Test fun directionIsConfirmedWhenTheServerAsks() {
        // askDirection is set in before, so the server asks from the first turn.
        val activity = ConversationHost.open(before = { StubServer.api.conversation.askDirection = true }).also { screen = it }.get()
        click(activity, activity.getString(R.string.conversation_speak_english))
        settle(2_000)
        click(activity, activity.getString(R.string.conversation_done_speaking))
        // The [ko] prefix marks the translation into Korean, the other panel's language.
        settle(10_000) { texts(activity).any { it.startsWith("[ko] stand-in speech of ") } }
        assertTrue(texts(activity).toString(), texts(activity).any { it.startsWith("[ko] stand-in speech of ") })
        val id = StubServer.api.results.keys.single()
        assertTrue(StubServer.log.toString(), "POST voice-server.example/v1/conversations/$id/direction" in StubServer.log)
        // "en" matches the panel that spoke, so the app answered with the speaker's side.
        assertEquals("en", StubServer.api.results.getValue(id).getString("source_language"))
    }
}
