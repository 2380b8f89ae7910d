/*
 * Exercises the on-device library of voice test recordings through the UI. A shared base case
 * starts the stub server and a stub microphone, grants recording permission, and makes the media
 * player report two seconds for any file. recordOne records one dictation from the history page
 * and then opens the recordings page, so each test continues from that page. The three tests cover
 * listing, playing, sending with feedback and deleting; retention turned off and a server that
 * refuses; and the length shown for a realtime recording.
 */
package org.belvotro.app

import android.Manifest
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubAudio
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** A voice test recording kept on the device is listed, plays, is sent with feedback and deleted. */
@RunWith(RobolectricTestRunner::class)
internal abstract class RecordingLibraryCase {
    /**
     * One VoiceDevice per test instance drives presses, typing, speaking and waits, and subclasses
     * share it through recordOne.
     */
    protected val device = VoiceDevice()

    @Before fun start() {
        StubServer.start()
        MicrophoneStub.install()
        // Granted up front so recordOne can speak without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The device's media player reads any file as two seconds of audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
    }
    @After fun stop() = StubServer.stop()

    /**
     * Expects the activity to be where openFromSettings can reach the history page. The result
     * assert prints the visible texts on failure. Back returns to settings before the recordings
     * page is opened, so callers end on that page.
     */
    protected fun recordOne(a: MainActivity) {
        device.openFromSettings(a, a.getString(R.string.ui_history_4b0c))
        device.speak(a)
        assertNotNull(texts(a).toString(), Session.state.value.result)
        a.onBackPressedDispatcher.onBackPressed(); settle(300)
        device.openFromSettings(a, a.getString(R.string.recordings_title))
    }
}

internal class RecordingLibraryTest : RecordingLibraryCase() {
    @Test fun savedRecordingIsListedPlaysIsSentAndDeleted() {
        val a = RobolectricHost.startHome()
        device.openFromSettings(a, a.getString(R.string.recordings_title))
        // Retention is turned on through the UI: the retention row opens a dialog, its enable
        // button is pressed, and the flag is then read back from AppSettings.
        device.press(a, a.getString(R.string.recordings_retention)); settle(300)
        device.press(a, a.getString(R.string.recordings_enable), dialog = true); settle(300)
        assertTrue(AppSettings(a).saveTestRecordings)
        a.onBackPressedDispatcher.onBackPressed(); settle(300)
        recordOne(a)
        // Kept so the fields sent later and the text listed on screen can be compared with this
        // result.
        val result = Session.state.value.result!!
        // Saving is asynchronous, so the test polls for up to 3 seconds for the list to fill
        // before reading the screen.
        device.wait(3_000) { a.recordings.state.value.recordings.isNotEmpty() }
        assertTrue(texts(a).toString(), result.text in texts(a) && a.getString(R.string.recordings_unsent) in texts(a))

        // Because the media info says two seconds, the stop label is still showing 500 ms into
        // playback.
        device.press(a, a.getString(R.string.recordings_play)); settle(500)
        assertTrue(texts(a).toString(), a.getString(R.string.recordings_stop_play) in texts(a))
        device.press(a, a.getString(R.string.recordings_stop_play)); settle(300)

        device.press(a, a.getString(R.string.recordings_send_file)); settle(300)
        device.type(a, "the last word was cut"); settle(300)
        device.press(a, a.getString(R.string.recordings_send), dialog = true)
        // The send is finished once the single listed recording carries a server id; up to 10
        // seconds is allowed.
        device.wait(10_000) { a.recordings.state.value.recordings.single().sentId != null }
        val account = StubServer.api.accounts.getValue("ada@example.com")
        val sent = StubServer.api.recordings.received.getValue(account.id).values.single()
        // The server's recordingId is the request id with its dashes removed; for example "ab-cd"
        // becomes "abcd".
        assertEquals(result.requestId.replace("-", ""), sent.recordingId)
        assertEquals(sent.id, a.recordings.state.value.recordings.single().sentId)
        assertEquals("the last word was cut", sent.fields.getString("tester_feedback"))
        assertEquals(result.text, sent.fields.getString("result"))
        // Only checks that the uploaded bytes parse as WAV; the audio itself is not compared.
        assertNotNull(StubAudio.parseWav(sent.audio))
        settle(300)
        assertTrue(texts(a).toString(), a.getString(R.string.recordings_sent) in texts(a))

        // Deleting takes three presses: select all, the delete action, and then the confirming
        // button with the same label in a dialog.
        device.press(a, a.getString(R.string.recordings_select_all)); settle(300)
        device.press(a, a.getString(R.string.recordings_delete_selected)); settle(300)
        device.press(a, a.getString(R.string.recordings_delete_selected), dialog = true)
        device.wait(10_000) { a.recordings.state.value.recordings.isEmpty() && !a.recordings.state.value.busy }
        assertTrue(texts(a).toString(), a.getString(R.string.recordings_empty) in texts(a))
        // Deleting a sent recording also removes it on the server. Both the empty received map and
        // the logged DELETE request show this.
        assertTrue(StubServer.api.recordings.received.getValue(account.id).isEmpty())
        assertTrue(StubServer.log.any { it.startsWith("DELETE voice-server.example/test-recordings/") })
    }
}

internal class RecordingRetentionTest : RecordingLibraryCase() {
    /** Without retention nothing is kept; a send the server has no room for says so and stays unsent. */
    @Test fun retentionOffKeepsNothingAndAFullServerRefuses() {
        val a = RobolectricHost.startHome()
        recordOne(a)
        // With retention off, the recording made first is not kept, so the recordings page shows
        // its empty text.
        assertTrue(texts(a).toString(), a.getString(R.string.recordings_empty) in texts(a))
        // Retention is switched on directly in AppSettings, skipping the dialog used by the first
        // test.
        AppSettings(a).saveTestRecordings = true
        a.onBackPressedDispatcher.onBackPressed(); settle(300)
        recordOne(a)
        device.wait(3_000) { a.recordings.state.value.recordings.isNotEmpty() }
        // A limit of 0 makes the stub server turn down the upload, which the app reports as server
        // full.
        StubServer.api.recordings.limit = 0
        device.press(a, a.getString(R.string.recordings_send_file)); settle(300)
        device.press(a, a.getString(R.string.recordings_send), dialog = true)
        device.wait(10_000) { a.recordings.state.value.notice != null && !a.recordings.state.value.busy }
        assertTrue(texts(a).toString(), a.getString(R.string.recordings_server_full) in texts(a))
        // The refused recording keeps a null sentId, and the server holds no upload for any
        // account.
        assertEquals(null, a.recordings.state.value.recordings.single().sentId)
        assertTrue(StubServer.api.recordings.received.values.all { it.isEmpty() })
        // A canceled send says so (the list it reloads keeps the message).
        a.recordings.cancel(); settle(500)
        assertTrue(texts(a).toString(), a.getString(R.string.recordings_cancelled) in texts(a))
    }
}

internal class RecordingRealtimeTest : RecordingLibraryCase() {
    /** A realtime recording (24 kHz, as the library counts it) is listed with its own length. */
    @Test fun realtimeRecordingShowsItsLength() {
        // The startHome block sets the stub account's plan before the app starts, so realtime
        // dictation is available.
        val a = RobolectricHost.startHome { it.plan = "pro" }
        AppSettings(a).apply { saveTestRecordings = true; dictationMode = "realtime" }
        recordOne(a)
        device.wait(3_000) { a.recordings.state.value.recordings.isNotEmpty() }
        val owner = AppSettings(a).recordingLibraryOwner!!
        val id = a.recordings.state.value.recordings.single().id
        // The expected length is read from the stored file itself: its WAV header gives the
        // seconds, which must be at least 2.
        val wav = StubAudio.parseWav(RecordingLibraryStore.audio(a, owner, id)!!.readBytes())!!
        assertTrue(wav.seconds >= 2)
        // The label combines the realtime word with the whole seconds; for example, 2.4 seconds
        // would show as 2.
        val shown = a.getString(R.string.recordings_duration, a.getString(R.string.recordings_realtime), wav.seconds.toInt())
        assertTrue(texts(a).toString(), shown in texts(a))
    }
}
