/*
 * Opens ConversationActivity the way a user reaches it. It starts StubServer and the microphone,
 * starts home with the given account changes, grants audio recording and makes three speech
 * languages available. It then runs before, clicks home's conversation entry and builds the
 * activity from the intent that click started. Because before runs after home is up but before the
 * conversation screen exists, settings it writes are read by the new screen. close tears the
 * screen down and stops the server.
 */
package org.belvotro.app

import android.Manifest
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.belvotro.app.stubs.VoiceApiStub
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

/** The conversation screen as a user reaches it: home's "Conversation" entry, microphone allowed, voices installed. */
object ConversationHost {
    fun open(before: () -> Unit = {}, account: (VoiceApiStub.Account) -> Unit = {}): ActivityController<ConversationActivity> {
        StubServer.start()
        MicrophoneStub.install()
        val home = RobolectricHost.startHome(account = account)
        shadowOf(home.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        listOf(Locale.KOREAN, Locale.US, Locale.JAPANESE).forEach(ShadowTextToSpeech::addLanguageAvailability)
        before()
        click(home, home.getString(R.string.design_conversation_page))
        // The screen is built from the click's own intent, so it gets whatever home put on it.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(ConversationActivity::class.java, intent).setup()
        // The device's speech engine reports that it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The screen counts as ready once it has requested the conversation modes, and the extra
        // 300 lets the UI settle after that.
        settle { "GET voice-server.example/v1/conversation-modes" in StubServer.log }
        settle(300)
        return controller
    }

    /** Leaves the screen (its onStop ends the conversation) and stops the stand-ins. */
    fun close(controller: ActivityController<ConversationActivity>?) {
        // runCatching lets the server still stop when controller is null or its lifecycle calls
        // throw.
        runCatching { controller?.pause()?.stop()?.destroy() }
        StubServer.stop()
    }
}
