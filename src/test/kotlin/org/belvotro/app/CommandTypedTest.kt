/*
 * Drives the commands screen from CommandScreen with typed commands. Each case passes the expected
 * intent to handles, runs the text and presses the run button, then checks the intent the app
 * started; for the timer it also checks the outcome message. The last case makes the command
 * endpoint unavailable so that one command fails, then checks that a later command still runs.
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

class CommandTypedTest : CommandScreen() {
    @Test fun typedCommandsSetAnAlarmAndOpenASearch() {
        val screen = openCommands()
        handles(Intent(AlarmClock.ACTION_SET_ALARM))
        run(screen, "알람 오전 7시 30분")
        // The last entry in commandLog is the request the typed command produced, and its
        // "instruction" holds the text exactly as typed.
        assertEquals("알람 오전 7시 30분", commandLog.last().getString("instruction"))
        click(screen, "실행")
        settle(500)
        // nextStartedActivity pops the intent the run button started, so each later call sees only
        // the next command's intent.
        val alarm = shadowOf(app).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.action)
        // The -1 defaults make a missing extra fail the comparison, so the typed 7 and 30 must
        // arrive as hour 7 and minute 30.
        assertEquals(7 to 30, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1) to alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))

        // The outcome shows under the result.
        handles(Intent(AlarmClock.ACTION_SET_TIMER))
        run(screen, "타이머 10분 맞춰 줘")
        click(screen, "실행")
        settle(500)
        // EXTRA_LENGTH is in seconds, so a ten-minute timer arrives as 10 × 60 = 600.
        assertEquals(600, shadowOf(app).nextStartedActivity.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
        assertTrue(texts(screen).toString(), "시계 앱에 타이머를 전달했습니다. 시작 결과를 확인해 주세요." in texts(screen))

        // The expected URI comes from CommandActions.searchUri, so the check uses the same
        // encoding the app builds rather than a hand-written string.
        val search = CommandActions.searchUri("서울 날씨")
        handles(Intent(Intent.ACTION_VIEW, search))
        run(screen, "검색 서울 날씨")
        click(screen, "실행")
        settle(500)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to search, opened.action to opened.data)

        // A command that fails ends its session, so the next one runs.
        StubServer.api.command.available = false
        type(screen, "직접 명령", "검색 부산 날씨")
        click(screen, "이 명령 실행")
        // Waits, bounded by 5_000, until the preparing text is gone, which means the failed
        // session has ended.
        settle(5_000) { "명령 준비 중" !in texts(screen) }
        // Availability is restored before the next run, so only the ended session decides whether
        // that run can start.
        StubServer.api.command.available = true
        run(screen, "검색 부산 날씨")
    }
}
