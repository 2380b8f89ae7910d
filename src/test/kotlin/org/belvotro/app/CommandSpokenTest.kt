/*
 * Speaks a command through MicrophoneStub and RecordingService, saves the transcribed note to the
 * account and finds it listed on a new command screen. The test plays the system's part: it
 * creates the service from the Intent the screen started and delivers each start command itself.
 * The first starts recording; the second is the stop sent by 말 끝냄. The RECORD_AUDIO permission is
 * granted before the screen opens.
 */
package org.belvotro.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.AlarmClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.ShadowIdentity
import org.belvotro.app.stubs.StubGoogleAuthorization
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class CommandSpokenTest : CommandScreen() {
    @Test fun spokenCommandIsKeptAsANoteAndListedAgain() {
        MicrophoneStub.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = openCommands()
        click(screen, "말해서 실행")
        settle(5_000) { shadowOf(app).peekNextStartedService() != null }
        // The system starts the recording service the command asked for, and hands it the stop.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        settle(5_000) { "말 끝냄" in texts(screen) }
        // Records for 2,000 ms more before pressing stop, so there is speech to transcribe.
        settle(2_000)
        click(screen, "말 끝냄")
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // Transcription may take up to 15,000 ms; the result shows the transcript after the 명령:
        // prefix.
        settle(15_000) { texts(screen).any { it.startsWith("명령: stand-in speech") } }
        // The note result lists the account's notes; the form is editable again once they are in.
        settle(10_000) { enabled(screen, "문구") }
        // The stand-in's transcript of the recorded speech, e.g. "stand-in speech of 2.5 seconds at 440 hertz".
        val spoken = texts(screen).first { it.startsWith("명령: stand-in speech") }.removePrefix("명령: ")
        assertTrue(spoken, spoken.endsWith("seconds at 440 hertz"))
        // The note form's 내용 field holds the whole transcript, without the prefix.
        assertEquals(spoken, fieldText(screen, "내용"))
        click(screen, "계정에 저장")
        settle(10_000) { "계정에 저장했습니다." in texts(screen) }
        assertTrue(texts(screen).toString(), "계정에 저장했습니다." in texts(screen))

        // A fresh screen from show() loads the saved items again, so the note found here comes
        // from the account, not the first screen.
        val again = show(Intent(app, CommandActivity::class.java))
        click(again, "메모")
        // The listed note is matched by the transcript's first four space-separated words, not its
        // whole text.
        val title = spoken.split(' ').take(4).joinToString(" ")
        settle(5_000) { title in texts(again) }
        assertTrue(texts(again).toString(), title in texts(again))
    }
}
