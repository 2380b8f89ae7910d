package org.belvotro.app

import kotlinx.coroutines.runBlocking
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient's request families against the API stand-in, on a signed-in, connected home. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @After fun stop() = StubServer.stop()

    private fun <T> io(block: suspend () -> T): T = runBlocking { block() }

    @Test fun jsonMultipartCancelAndErrors() {
        StubServer.start()
        val activity = RobolectricHost.startHome()
        val client = ApiClient(AppSettings(activity))
        // JSON GET with the bearer token.
        assertEquals("ada@example.com", io { client.get("/v1/account") }.getString("email"))
        // JSON POST: the rewrite is computed from the posted text.
        assertEquals("Hello there.", io { client.rewrite("  hello   there ") }.text)
        // Multipart WAV upload: the transcript is computed from the audio.
        val audio = MicrophoneStub.speech
        val result = io { client.dictate(audio, "dictation-0001") }
        assertEquals("stand-in speech of 1.5 seconds at 440 hertz", result.transcript)
        // Cancel goes once per client, to the dictation family; a cancelled id is refused with its message.
        val other = ApiClient(AppSettings(activity))
        io { other.cancelDictation("dictation-0002")!!.join() }
        assertNull(other.cancelDictation("dictation-0002"))
        assertTrue("POST voice-server.example/v1/dictations/dictation-0002/cancel" in StubServer.log)
        val cancelled = runCatching { io { client.dictate(audio, "dictation-0002") } }.exceptionOrNull()
        assertEquals("request_cancelled", (cancelled as ApiFailure).code)
        assertEquals(activity.getString(R.string.ui_this_voice_input_was_canceled_please_speak_again_cdfe), friendlyError(cancelled))
        // A 401 is not retried; it signs the device out and returns to the login page.
        StubServer.api.tokens.clear()
        val before = StubServer.log.count { it.endsWith("/v1/rewrites") }
        val unauthorized = runCatching { io { client.rewrite("again") } }.exceptionOrNull() as ApiFailure
        assertEquals(401, unauthorized.httpStatus)
        assertEquals(before + 1, StubServer.log.count { it.endsWith("/v1/rewrites") })
        assertEquals(EntryPage.LOGIN, AppEntry.state.value)
        assertEquals("signed_out", AppSettings(activity).authMode)
    }
}
