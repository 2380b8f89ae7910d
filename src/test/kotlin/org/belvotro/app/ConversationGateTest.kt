package org.belvotro.app

import org.belvotro.app.stubs.MicrophoneStub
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

/** Realtime recognition stays behind the plan: a free account cannot start a conversation with it saved. */
@RunWith(RobolectricTestRunner::class)
class ConversationGateTest {
    private var screen: ActivityController<ConversationActivity>? = null
    @After fun stop() = ConversationHost.close(screen)

    @Test fun realtimeNeedsAPaidPlan() {
        // Saved while another (paid) account was signed in.
        val activity = ConversationHost.open(before = {
            AppSettings(RuntimeEnvironment.getApplication()).conversationRecognitionMode = "realtime"
        }).also { screen = it }.get()
        // With no usable mode the panel button cannot start; pressing it only explains why.
        click(activity, activity.getString(R.string.conversation_done_speaking))
        settle(1_000)
        assertTrue(texts(activity).toString(), activity.getString(R.string.conversation_realtime_unavailable) in texts(activity))
        assertEquals(0, MicrophoneStub.opened)
        assertFalse(StubServer.log.any { "/v1/live-conversations" in it || it == "POST voice-server.example/v1/conversations" })
    }
}
