/*
 * Checks that registering a calendar event from a command result is held back at each missing
 * prerequisite, in order: a date, an account e-mail, Google's authorization and the server's
 * calendar connection. One screen is used throughout, and each step supplies what the last one
 * lacked. StubServer.calendar then shows that no event was stored.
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

class CommandCalendarRulesTest : CommandScreen() {
    @Test fun calendarRegistrationRefusesWithoutWhatItNeeds() {
        val screen = openCommands()
        // A time without a date leaves the event unconfirmed: the gaps are listed and registering waits.
        run(screen, "오후 3시 회의 일정")
        assertTrue(texts(screen).toString(), "날짜를 정해 주세요." in texts(screen))
        assertFalse(enabled(screen, "이 일정 등록"))
        // No account e-mail: nothing is asked of Google.
        run(screen, "2031-05-21 오전 9시 회의 일정")
        click(screen, "이 일정 등록")
        // Waits up to 1,000 ms for the e-mail prompt; the assert that follows prints all screen
        // texts if it never appears.
        settle(1_000) { "등록할 Google 계정 이메일을 입력해 주세요." in texts(screen) }
        assertTrue(texts(screen).toString(), "등록할 Google 계정 이메일을 입력해 주세요." in texts(screen))
        // Google refuses the authorization: an error shows and nothing is sent to the calendar.
        StubGoogleAuthorization.failure = IllegalStateException("no consent")
        // The failure is set before this attempt, so the next registration gets the
        // IllegalStateException from the authorization stub.
        type(screen, "여러 Google 계정이 연결된 경우 계정 이메일 선택", "ada@example.com")
        click(screen, "이 일정 등록")
        val refused = "캘린더 연결을 완료하지 못했습니다. 권한 취소·Google Play 서비스·Calendar API 설정을 확인해 주세요."
        settle(5_000) { refused in texts(screen) }
        assertTrue(texts(screen).toString(), refused in texts(screen))
        // Every calendar's event map is empty, so the refused authorization sent no event at all.
        assertTrue(StubServer.calendar.events.values.all { it.isEmpty() })
        // A server without the calendar connection keeps the button off.
        StubServer.api.command.calendarAvailable = false
        click(screen, "메모")
        settle(5_000) { !enabled(screen, "이 일정 등록") }
        assertTrue("Google 연결이 서버에 설정되지 않았거나 연결 상태를 확인하지 못했습니다. 연결을 확인해 주세요." in texts(screen))
    }
}
