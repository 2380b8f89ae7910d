/*
 * Runs a tester through the comparison page. It checks which models the chips offer, records a
 * short take from the microphone with two transcription models checked, and waits for the audio
 * results. Then it starts another take and closes the page mid-take. The results are read from
 * screen texts: each model adds a raw and a cleaned transcript. The close must return home and
 * leave ModelLabAudioSession inactive.
 */
package org.belvotro.app

import org.belvotro.app.LabScreen.back
import org.belvotro.app.LabScreen.check
import org.belvotro.app.LabScreen.click
import org.belvotro.app.LabScreen.clickNth
import org.belvotro.app.LabScreen.lab
import org.belvotro.app.LabScreen.s
import org.belvotro.app.LabScreen.settings
import org.belvotro.app.LabScreen.texts
import org.belvotro.app.LabScreen.type
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The comparison page records from the microphone and shows each model's result. */
@RunWith(RobolectricTestRunner::class)
class ModelComparisonTest {
    @After fun stop() = StubServer.stop()

    @Test fun comparisonRecordsFromTheMicrophoneAndShowsEachModel() {
        StubServer.start()
        MicrophoneStub.install()
        val activity = RobolectricHost.startHome { it.role = "tester" }
        // Waits up to three seconds for the policy to load and show the compare entry.
        settle(3_000) { s(R.string.model_picker_compare) in texts() }
        click(s(R.string.model_picker_compare))
        settle { s(R.string.model_lab_record) in texts() }
        // The rewrite chips offer the tester's rewrite models only: Terra is listed once, for the text comparison.
        assertTrue(texts().toString(), texts().count { it == "Terra" } == 1 && texts().count { it == "Sol" } == 2)
        // Ticks the two transcription models whose results are checked below.
        check("Whisper Turbo"); check("GPT Transcribe")
        click(s(R.string.model_lab_record))
        // The stop label shows that recording has begun.
        settle(10_000) { s(R.string.model_lab_stop) in texts() }
        // Records for two seconds, so the take holds audio.
        settle(2_000)
        click(s(R.string.model_lab_stop))
        // Waits up to 20 seconds for the audio results after stopping.
        settle(20_000) { s(R.string.model_lab_audio_result) in texts() }
        val shown = texts()
        // One raw transcript per checked model, lower-case and ending in "hertz", makes two.
        assertTrue(shown.toString(), shown.count { it.startsWith("stand-in speech of") && it.endsWith("hertz") } == 2)
        // One cleaned transcript per model, capitalised and ending in "hertz.", makes two.
        assertTrue(shown.toString(), shown.count { it.startsWith("Stand-in speech of") && it.endsWith("hertz.") } == 2)
        assertTrue("Whisper Turbo" in shown && "GPT Transcribe" in shown)
        assertTrue(StubServer.log.toString(), "POST voice-server.example/v1/model-lab/audio" in StubServer.log)
        // Close during a take stops it and returns Home, as Back does.
        click(s(R.string.model_lab_record))
        settle(10_000) { s(R.string.model_lab_stop) in texts() }
        // Presses close while the take is still running.
        click(s(R.string.common_close_8bc4)); settle(1_000)
        val home = RobolectricHost.texts(activity)
        // Home's writing page is shown, and no audio session is left running.
        assertTrue(home.toString(), s(R.string.design_writing_page) in home && !ModelLabAudioSession.isActive())
    }
}
